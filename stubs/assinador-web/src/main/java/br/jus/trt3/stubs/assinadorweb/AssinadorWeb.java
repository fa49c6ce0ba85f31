// Substitui o Assinador Web (assinador-trt3), servidor ausente do projeto: a API desktopApi das sessões de assinatura.
package br.jus.trt3.stubs.assinadorweb;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import br.jus.trt3.assinatura.api.AlgoritmoAssinatura;
import br.jus.trt3.ti.arch.assinador.web.common.business.exception.SessaoInexistenteException;
import br.jus.trt3.ti.arch.assinador.web.common.business.model.ConfiguracaoSessaoAssinatura;
import br.jus.trt3.ti.arch.assinador.web.common.business.model.Documento;
import br.jus.trt3.ti.arch.assinador.web.common.business.model.SessaoAssinatura;
import br.jus.trt3.ti.arch.assinador.web.common.business.vo.DocumentoAssinado;
import br.jus.trt3.ti.arch.assinador.web.common.business.webservice.AplicaCarimboDeTempo;
import br.jus.trt3.ti.arch.assinador.web.common.business.webservice.FonteDataReferencia;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Substitui o Assinador Web (assinador-trt3), que não está disponível: a API desktopApi que o assinador
 * desktop (AssinadorWebInvoker) consulta. Escuta só em 127.0.0.1. As sessões usam o modelo do 006 e ficam
 * em arquivos na pasta de dados, de modo que outro processo pode abrir sessões com o servidor no ar.
 * <ul>
 * <li>{@code servir <porta> <pasta>}: atende em http://127.0.0.1:&lt;porta&gt;/assinador-trt3/desktopApi/
 * <ul>
 * <li>GET sessaoAssinatura/{id}: a configuração da sessão (JSON de ConfiguracaoSessaoVO);</li>
 * <li>GET sessaoAssinatura/{id}/documentos: os documentos (JSON de Documento[]);</li>
 * <li>POST sessaoAssinatura/{id}/documentos: DocumentoAssinado[]; cada assinatura (Base64) vai em DER para
 * &lt;pasta&gt;/&lt;id&gt;/assinaturas/&lt;hash&gt;.p7s. Sessão desconhecida dá 404; hash fora da sessão ou
 * corpo inválido, 400 (nada é gravado).</li>
 * </ul></li>
 * <li>{@code abrir <pasta> <cpf> <algoritmo> <aplicaCarimboDeTempo> <fonteDataReferencia> <urlServicoCache>
 * <connectionTimeout> <readTimeout> <arquivo>...}: cria a sessão (modo hash) com um documento por arquivo,
 * cujo hash é o digest do algoritmo (SHA-1 para "SHA-1") em hexadecimal maiúsculo, e imprime o id.</li>
 * </ul>
 */
public class AssinadorWeb {

	private static final String USO = "uso: servir <porta> <pasta>\n"
			+ "     abrir <pasta> <cpf> <algoritmo> <SEMPRE|NUNCA|SE_DISPONIVEL> <PDDE|SERVIDOR|MELHOR_ESFORCO>"
			+ " <urlServicoCache> <connectionTimeout> <readTimeout> <arquivo>...";

	private static final Pattern ROTA = Pattern.compile(".*/desktopApi/sessaoAssinatura/([0-9a-f-]+)(/documentos)?/?");

	/** O que fica no arquivo da sessão: a URL do cache não faz parte do modelo. */
	private record SessaoGuardada(SessaoAssinatura sessao, String urlServicoCache) implements Serializable {
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && args[0].equals("servir")) {
			servir(Integer.parseInt(args[1]), Path.of(args[2]));
		} else if (args.length >= 10 && args[0].equals("abrir")) {
			Set<Documento> documentos = new HashSet<>();
			AlgoritmoAssinatura algoritmo = AlgoritmoAssinatura.newInstance(args[3], true);
			for (int i = 9; i < args.length; i++) {
				Path arquivo = Path.of(args[i]);
				byte[] hash = MessageDigest.getInstance(algoritmo.getNome().getDigestName()).digest(Files.readAllBytes(arquivo));
				documentos.add(new Documento(arquivo.getFileName().toString(), HexFormat.of().withUpperCase().formatHex(hash)));
			}
			ConfiguracaoSessaoAssinatura configuracao = new ConfiguracaoSessaoAssinatura(Integer.parseInt(args[7]),
					Integer.parseInt(args[8]), algoritmo, AplicaCarimboDeTempo.valueOf(args[4]), FonteDataReferencia.valueOf(args[5]));
			String id = UUID.randomUUID().toString();
			SessaoAssinatura sessao = new SessaoAssinatura(id, "stub", "Assinador Web (stand-in)", args[2], configuracao, documentos);
			String urlCache = args[6].replaceAll("/+$", "");
			Path arquivo = Path.of(args[1]).resolve(id).resolve("sessao.ser");
			Files.createDirectories(arquivo.getParent());
			Path temporario = arquivo.resolveSibling("sessao.tmp");
			try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(temporario))) {
				out.writeObject(new SessaoGuardada(sessao, urlCache));
			}
			Files.move(temporario, arquivo, StandardCopyOption.ATOMIC_MOVE);
			System.out.println(id);
		} else {
			System.err.println(USO);
			System.exit(2);
		}
	}

	private static void servir(int porta, Path pasta) throws IOException {
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
		servidor.createContext("/", ex -> {
			int status;
			String resposta;
			String tipo = "text/plain; charset=UTF-8";
			try {
				Matcher m = ROTA.matcher(ex.getRequestURI().getPath());
				if (!m.matches()) {
					status = 404;
					resposta = "Recurso desconhecido: " + ex.getRequestURI().getPath();
				} else {
					String id = m.group(1);
					SessaoGuardada guardada = carregar(pasta, id);
					SessaoAssinatura sessao = guardada.sessao();
					boolean documentos = m.group(2) != null;
					if (ex.getRequestMethod().equals("GET")) {
						status = 200;
						tipo = "application/json; charset=UTF-8";
						resposta = documentos ? new Gson().toJson(sessao.getDocumentos()) : configuracao(guardada);
					} else if (documentos && ex.getRequestMethod().equals("POST")) {
						try (InputStream in = ex.getRequestBody()) {
							resposta = receberAssinaturas(pasta, sessao, new String(in.readAllBytes(), StandardCharsets.UTF_8));
							status = 200;
						}
					} else {
						status = 405;
						resposta = "Método não permitido: " + ex.getRequestMethod();
					}
				}
			} catch (SessaoInexistenteException e) {
				status = 404;
				resposta = e.getMessage();
			} catch (JsonParseException e) {
				status = 400;
				resposta = "JSON inválido: " + e.getMessage();
			} catch (IllegalArgumentException e) {
				status = 400;
				resposta = e.getMessage();
			} catch (Exception e) {
				status = 500;
				resposta = e.toString();
			}
			System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status + " " + (status == 200 ? "" : resposta));
			byte[] corpo = resposta.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", tipo);
			ex.sendResponseHeaders(status, corpo.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(corpo);
			}
		});
		servidor.start();
		System.err.println("Assinador Web (stand-in) em http://127.0.0.1:" + porta + "/assinador-trt3/, sessões em " + pasta.toAbsolutePath());
	}

	private static SessaoGuardada carregar(Path pasta, String id) throws SessaoInexistenteException, IOException, ClassNotFoundException {
		Path arquivo = pasta.resolve(id).resolve("sessao.ser");
		if (!Files.isRegularFile(arquivo)) {
			throw new SessaoInexistenteException(id);
		}
		try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(arquivo))) {
			return (SessaoGuardada) in.readObject();
		}
	}

	/** Chaves de ConfiguracaoSessaoVO do cliente (o Gson lê pelo nome do campo: isAssinaHash). */
	private static String configuracao(SessaoGuardada guardada) {
		SessaoAssinatura sessao = guardada.sessao();
		ConfiguracaoSessaoAssinatura c = sessao.getConfiguracaoSessaoAssinatura();
		JsonObject json = new JsonObject();
		json.addProperty("nomeAplicacao", sessao.getNomeAplicacao());
		json.addProperty("cpf", sessao.getCpf());
		json.addProperty("connectionTimeout", c.getConnectionTimeout());
		json.addProperty("readTimeout", c.getReadTimeout());
		json.addProperty("urlServicoCache", guardada.urlServicoCache());
		json.addProperty("algoritmo", c.getNomeAlgoritmo());
		json.addProperty("aplicaCarimboDeTempo", c.getAplicaCarimboDeTempo().name());
		json.addProperty("fonteDataReferencia", c.getFonteDataReferencia().name());
		json.addProperty("isAssinaHash", c.getIsAssinaHashAlgoritmo());
		return new Gson().toJson(json);
	}

	/**
	 * Confere que todo hash é da sessão e que toda assinatura é Base64, e só então grava as assinaturas.
	 *
	 * @throws IllegalArgumentException com a mensagem de erro, se algo não confere
	 */
	private static String receberAssinaturas(Path pasta, SessaoAssinatura sessao, String corpo) throws IOException {
		DocumentoAssinado[] assinados = new Gson().fromJson(corpo, DocumentoAssinado[].class);
		if (assinados == null) {
			throw new IllegalArgumentException("Nenhuma assinatura enviada");
		}
		byte[][] der = new byte[assinados.length][];
		for (int i = 0; i < assinados.length; i++) {
			String hash = assinados[i] == null ? null : assinados[i].getHash();
			if (!sessao.getDocumentos().contains(new Documento(null, hash))) {
				throw new IllegalArgumentException(String.format("O documento de hash %s não pertence à sessão de assinatura %s",
						hash, sessao.getIdentificadorSessaoAssinatura()));
			}
			try {
				der[i] = Base64.getDecoder().decode(assinados[i].getAssinatura());
			} catch (IllegalArgumentException | NullPointerException e) {
				throw new IllegalArgumentException("Assinatura ausente ou fora do Base64 para o documento de hash " + hash);
			}
		}
		Path destino = pasta.resolve(sessao.getIdentificadorSessaoAssinatura()).resolve("assinaturas");
		Files.createDirectories(destino);
		for (int i = 0; i < assinados.length; i++) {
			Files.write(destino.resolve(assinados[i].getHash() + ".p7s"), der[i]);
		}
		return assinados.length + " assinatura(s) recebida(s) na sessão " + sessao.getIdentificadorSessaoAssinatura();
	}
}
