package br.jus.trt3;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Faz nos testes o papel da extensão: inicia um host nativo como o navegador (java -jar) e troca
 * com ele quadros do native messaging.
 */
public class HostNativo implements AutoCloseable {

	private final Process processo;
	private final OutputStream entrada;
	private final BlockingQueue<JsonObject> recebidas = new LinkedBlockingQueue<>();

	public HostNativo(File jar, File home, String... argumentosJvm) throws IOException {
		this(comandoJava(jar, home, argumentosJvm), Map.of());
	}

	/** Inicia o comando dado (como o navegador inicia o "path" do manifesto) com estas variáveis de ambiente a mais. */
	public HostNativo(List<String> comando, Map<String, String> ambiente) throws IOException {
		ProcessBuilder construtor = new ProcessBuilder(comando).redirectError(ProcessBuilder.Redirect.INHERIT);
		construtor.environment().putAll(ambiente);
		processo = construtor.start();
		entrada = processo.getOutputStream();
		Thread leitor = new Thread(() -> ler(processo.getInputStream()));
		leitor.setDaemon(true);
		leitor.start();
	}

	private static List<String> comandoJava(File jar, File home, String... argumentosJvm) {
		List<String> comando = new ArrayList<>(Arrays.asList("java", "-Duser.home=" + home.getAbsolutePath(),
				"-Dh2.bindAddress=127.0.0.1"));
		comando.addAll(Arrays.asList(argumentosJvm));
		comando.addAll(Arrays.asList("-jar", jar.getAbsolutePath()));
		return comando;
	}

	private void ler(InputStream saida) {
		DataInputStream dados = new DataInputStream(saida);
		try {
			while (true) {
				int tamanho = Integer.reverseBytes(dados.readInt());
				byte[] corpo = new byte[tamanho];
				dados.readFully(corpo);
				recebidas.add(JsonParser.parseString(new String(corpo, StandardCharsets.UTF_8)).getAsJsonObject());
			}
		} catch (IOException e) {
			// fim da saída do host
		}
	}

	public void enviar(String id, String action, JsonElement request) throws IOException {
		JsonObject mensagem = new JsonObject();
		mensagem.addProperty("id", id);
		mensagem.addProperty("action", action);
		mensagem.add("request", request);
		byte[] corpo = mensagem.toString().getBytes(StandardCharsets.UTF_8);
		entrada.write(new byte[] { (byte) corpo.length, (byte) (corpo.length >> 8), (byte) (corpo.length >> 16),
				(byte) (corpo.length >> 24) });
		entrada.write(corpo);
		entrada.flush();
	}

	/** Próxima resposta com o requestId dado; as outras ficam para quem as pedir. */
	public JsonObject resposta(String requestId, long segundos) throws InterruptedException {
		List<JsonObject> outras = new ArrayList<>();
		long limite = System.currentTimeMillis() + segundos * 1000;
		try {
			while (System.currentTimeMillis() < limite) {
				JsonObject resposta = recebidas.poll(limite - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (resposta != null && requestId.equals(resposta.get("requestId").getAsString())) {
					return resposta;
				} else if (resposta != null) {
					outras.add(resposta);
				}
			}
			return null;
		} finally {
			recebidas.addAll(outras);
		}
	}

	public JsonObject pedir(String id, String action, JsonElement request) throws Exception {
		enviar(id, action, request);
		return resposta(id, 60);
	}

	/** Fecha o stdin, como o navegador ao desconectar, e espera o fim do processo. */
	public boolean fecharEntrada(long segundos) throws Exception {
		entrada.close();
		return processo.waitFor(segundos, TimeUnit.SECONDS);
	}

	/**
	 * Espera a janela cujo título casa com a expressão (xdotool, sob Xvfb, onde o diálogo já tem o
	 * foco) e digita o texto seguido de Enter; sem texto, fecha a janela com Escape.
	 */
	public static void responderJanela(String titulo, String texto) throws Exception {
		xdotool("search", "--sync", "--onlyvisible", "--name", titulo);
		Thread.sleep(1000);
		if (texto != null) {
			xdotool("type", "--delay", "30", texto);
		}
		xdotool("key", texto == null ? "Escape" : "Return");
	}

	private static String xdotool(String... argumentos) throws Exception {
		List<String> comando = new ArrayList<>(Arrays.asList("timeout", "60", "xdotool"));
		comando.addAll(Arrays.asList(argumentos));
		Process processo = new ProcessBuilder(comando).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		String saida = new String(processo.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		processo.waitFor();
		return saida;
	}

	@Override
	public void close() {
		processo.destroyForcibly();
	}
}
