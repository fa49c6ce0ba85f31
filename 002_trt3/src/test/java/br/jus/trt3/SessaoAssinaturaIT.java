/*
 * Integration tests for the signing-session flow: an AssinadorWeb test server is started over a
 * data directory, sessions are opened through its command line, and a native host process is
 * driven with certList and SIGNSESSION requests. Each session is opened first, and its id is
 * passed to the host together with HOST. A signing request is sent without waiting, and the PIN
 * dialog is then answered through xdotool. Finally, the .p7s file the server wrote under DADOS is
 * checked against the signer certificate and, when asked, a timestamp.
 */
package br.jus.trt3;

import static br.jus.trt3.CertificadosIT.CACHE;
import static br.jus.trt3.CertificadosIT.PIN;
import static br.jus.trt3.CertificadosIT.pedido;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.trt3.stubs.assinadorweb.AssinadorWeb;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * certList e SIGNSESSION de uma sessão do Assinador Web (stand-in), com o token SoftHSM; o cache é o da sessão (o
 * config.json não dá nenhum).
 */
class SessaoAssinaturaIT {

	static final File DADOS = new File("target/it-assinador-web").getAbsoluteFile();
	static final String HOST = "http://127.0.0.1:18794";

	/**
	 * CertificadosIT is prepared before the server starts. The server is given port 18794, which
	 * must match the port in HOST.
	 */
	@BeforeAll
	static void preparar() throws Exception {
		CertificadosIT.preparar();
		Files.createDirectories(DADOS.toPath());
		AssinadorWeb.main(new String[] { "servir", "18794", DADOS.getPath() });
	}

	/** Abre uma sessão do CPF 12345678909 com os documentos dados; devolve o id que o stand-in imprime. */
	static String abrir(String carimbo, File... documentos) throws Exception {
		return abrir("12345678909", carimbo, documentos);
	}

	/**
	 * The arguments are passed in this fixed order: data directory, CPF, digest SHA-1, timestamp
	 * mode, MELHOR_ESFORCO, cache and two timeouts. Each document path is appended after them. The
	 * session id is whatever the server prints to standard output.
	 */
	static String abrir(String cpf, String carimbo, File... documentos) throws Exception {
		List<String> args = new ArrayList<>(List.of("abrir", DADOS.getPath(), cpf, "SHA-1", carimbo, "MELHOR_ESFORCO", CACHE, "30000", "60000"));
		for (File documento : documentos) {
			args.add(documento.getPath());
		}
		// System.out is swapped so that the printed id can be captured. It is restored in finally,
		// so a failing main does not leave the test's output redirected.
		PrintStream saida = System.out;
		ByteArrayOutputStream id = new ByteArrayOutputStream();
		System.setOut(new PrintStream(id, true, StandardCharsets.UTF_8));
		try {
			AssinadorWeb.main(args.toArray(new String[0]));
		} finally {
			System.setOut(saida);
		}
		return id.toString(StandardCharsets.UTF_8).trim();
	}

	static File documento(File home, String nome) throws Exception {
		File documento = new File(home, nome);
		Files.writeString(documento.toPath(), "conteúdo de " + nome);
		return documento;
	}

	static JsonObject sessao(String id, String certificado) {
		return pedido("hostServer", HOST, "sessionID", id, "subjectDN", certificado);
	}

	/** Confere a assinatura gravada pelo stand-in para o documento. */
	static void conferir(String sessao, File documento, boolean comCarimbo) throws Exception {
		byte[] conteudo = Files.readAllBytes(documento.toPath());
		// The file name is the uppercase hex of the document's SHA-1, which matches the digest
		// chosen in abrir. A 20-byte digest gives a 40-character name.
		String hash = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(conteudo));
		byte[] cms = Files.readAllBytes(new File(DADOS, sessao + "/assinaturas/" + hash + ".p7s").toPath());
		CertificadosIT.conferir(cms, conteudo, CertificadosIT.certificado("usuario"), comCarimbo);
	}

	@Test
	void certListDaSessaoTrazSoOCpfDelaESignSessionAssinaTodosOsDocumentosComCarimbo() throws Exception {
		File home = CertificadosIT.home("sessao", "sem-cache.json");
		File doc1 = documento(home, "doc1.txt"), doc2 = documento(home, "doc2.txt");
		// SEMPRE asks for a timestamp on every signature. Both documents are checked with
		// comCarimbo true at the end.
		String id = abrir("SEMPRE", doc1, doc2);
		try (HostNativo host = CertificadosIT.host(home)) {
			assertEquals(Map.of(CertificadosIT.usuario, "VALID Certificado válido", CertificadosIT.revogado, "INVALID Certificado revogado",
					CertificadosIT.expirado, "INVALID Certificado vencido"),
					CertificadosIT.lista(host.pedir("1", "certList", pedido("hostServer", HOST, "sessionID", id))));
			// sessão de um CPF sem certificado no token
			JsonObject semCertificado = host.pedir("1a", "certList", pedido("hostServer", HOST, "sessionID", abrir("11122233396", "SEMPRE", doc1)));
			assertEquals("ERRO_OBJETO_ASSINATURA", AssinadorIT.codigoErro(semCertificado));
			assertTrue(semCertificado.getAsJsonObject("exception").get("userMessage").getAsString().startsWith("Nenhum certificado válido encontrado"));

			// A certificate whose CPF differs from the session's CPF is refused with this code.
			// The refusal comes straight back through pedir, without the PIN dialog the valid case
			// needs.
			assertEquals("CERTIFICADO_CPF_DIFERENTE_SESSAO", AssinadorIT.codigoErro(host.pedir("2", "SIGNSESSION", sessao(id, CertificadosIT.outroCpf))));
			assertEquals("NENHUM_CERTIFICADO_SELECIONADO", AssinadorIT.codigoErro(host.pedir("3", "SIGNSESSION", sessao(id, "0".repeat(40)))));

			// enviar is used instead of pedir because the host does not answer until the PIN
			// dialog is filled in. The reply is collected only after responderJanela.
			host.enviar("4", "SIGNSESSION", sessao(id, CertificadosIT.usuario));
			HostNativo.responderJanela(PIN, "1234");
			assertTrue(host.resposta("4", 60).get("success").getAsBoolean());
			conferir(id, doc1, true);
			conferir(id, doc2, true);
		}
	}

	@Test
	void semCarimboQuandoASessaoNaoPedeEErroComAMensagemQuandoOServicoRecusa() throws Exception {
		File home = CertificadosIT.home("sessao-nunca", "sem-cache.json");
		File doc = documento(home, "doc.txt");
		// With NUNCA the signature must carry no timestamp. The SE_DISPONIVEL session is used only
		// to have its file deleted while the PIN is pending.
		String nunca = abrir("NUNCA", doc), removida = abrir("SE_DISPONIVEL", doc);
		try (HostNativo host = CertificadosIT.host(home)) {
			host.enviar("1", "SIGNSESSION", sessao(nunca, CertificadosIT.usuario));
			HostNativo.responderJanela(PIN, "1234");
			assertTrue(host.resposta("1", 60).get("success").getAsBoolean());
			conferir(nunca, doc, false);

			// a sessão some do servidor enquanto o PIN é pedido, depois de lidos os documentos
			host.enviar("2", "SIGNSESSION", sessao(removida, CertificadosIT.usuario));
			// This wait orders the steps: the dialog appears only after the documents were read.
			// Deleting sessao.ser here makes the failure happen when the signatures are sent back,
			// not when the session is loaded.
			CertificadosIT.esperarJanela(PIN);
			Files.delete(new File(DADOS, removida + "/sessao.ser").toPath());
			HostNativo.responderJanela(PIN, "1234");
			JsonObject recusada = host.resposta("2", 60);
			assertEquals("ERRO_OBJETO_ASSINATURA", AssinadorIT.codigoErro(recusada));
			// The userMessage must quote the server's refusal with the removed session id.
			assertEquals("Erro ao assinar. A sessão de assinatura " + removida + " não existe",
					recusada.getAsJsonObject("exception").get("userMessage").getAsString());
		}
	}
}
