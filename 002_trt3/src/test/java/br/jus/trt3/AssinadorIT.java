/*
 * Integration tests that start the packaged signer jar through HostNativo on a fresh home
 * directory and drive it with JSON requests, as the browser extension would. Each test first
 * builds its home with home(), whose config.properties points the config.json URL at a chosen
 * address; configJson() rewrites that pointer when a test needs a served file. Replies are read as
 * JSON objects with success, response and exception fields, and codigoErro() both asserts a
 * failure and extracts its code. Tests that open a dialog send with enviar(), answer the window
 * with responderJanela(), then collect the reply by id with resposta().
 */
package br.jus.trt3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.trt3.stubs.ServidorArquivos;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** O assinador iniciado como pelo navegador (java -jar) e conduzido como pela extensão. */
class AssinadorIT {

	/**
	 * Path of the built jar, relative to the working directory; the version in its name is the one
	 * the status test expects, and CertificadosIT reuses it.
	 */
	static final File JAR = new File("target/trt3signer-native-1.2.0.jar");

	/**
	 * Deleting first makes every test start from an empty home even if an earlier run left files
	 * there; assinador/native must exist before configJson writes config.properties into it.
	 */
	static File home(String nome) throws Exception {
		File home = new File("target/it-home/" + nome);
		FileUtils.deleteDirectory(home);
		Files.createDirectories(new File(home, "assinador/native").toPath());
		return configJson(home, "http://127.0.0.1:1/config.json");
	}

	/** Aponta o config.json da casa para a URL dada (um host sem razão para buscá-lo não sai do loopback). */
	static File configJson(File home, String url) throws Exception {
		// Overwrites the whole file, so a second call on the same home replaces the earlier URL;
		// last.update is written along with it.
		Files.writeString(new File(home, "assinador/native/config.properties").toPath(), "last.update=teste\nconfig.json.url=" + url + "\n");
		return home;
	}

	static JsonObject config(String json) {
		return JsonParser.parseString(json).getAsJsonObject();
	}

	/**
	 * Asserts the reply failed before reading exception.code, so a successful reply fails the test
	 * here rather than on a missing field.
	 */
	static String codigoErro(JsonObject resposta) {
		assertFalse(resposta.get("success").getAsBoolean());
		return resposta.getAsJsonObject("exception").get("code").getAsString();
	}

	/**
	 * A valid configuration that differs from the defaults in every checked field: CONFIRM_ONLY, a
	 * PERSONAL proxy on port 3128 and one SoftHSM PKCS#11 driver. CertificadosIT rewrites its
	 * configJsonUrl.
	 */
	static final String CONFIG = "{\"pinTypeChoosen\":\"CONFIRM_ONLY\",\"PKCS12Active\":false,\"provider\":\"PKCS11\","
			+ "\"userPKCS11DriversList\":[{\"path\":\"/usr/lib/softhsm/libsofthsm2.so\"}],\"proxyConfigType\":\"PERSONAL\","
			+ "\"proxyHost\":\"127.0.0.1\",\"proxyPort\":3128,\"configJsonUrl\":\"http://127.0.0.1:1/config.json\"}";

	@Test
	void getConfigDaOPadraoESetConfigGravaOQueANovaInicializacaoRele() throws Exception {
		File home = home("config");
		try (HostNativo host = new HostNativo(JAR, home)) {
			// With nothing saved yet, GETCONFIG returns the defaults ALWAYS, PKCS11 and SYSTEM.
			JsonObject padrao = host.pedir("1", "GETCONFIG", JsonNull.INSTANCE).getAsJsonObject("response");
			assertEquals("ALWAYS", padrao.get("pinTypeChoosen").getAsString());
			assertEquals("PKCS11", padrao.get("provider").getAsString());
			assertEquals("SYSTEM", padrao.get("proxyConfigType").getAsString());

			JsonObject gravada = host.pedir("2", "SETCONFIG", config(CONFIG));
			assertTrue(gravada.get("success").getAsBoolean());

			// PKCS12Active without a PKCS12LocalFilePath is rejected as REQUEST_MALFORMADA with a
			// message naming A1 (PKCS12); the MSCAPI provider is rejected the same way.
			JsonObject semArquivo = host.pedir("3", "SETCONFIG", config("{\"pinTypeChoosen\":\"ALWAYS\",\"PKCS12Active\":true,\"proxyConfigType\":\"SYSTEM\"}"));
			assertEquals("REQUEST_MALFORMADA", codigoErro(semArquivo));
			assertTrue(semArquivo.getAsJsonObject("exception").get("userMessage").getAsString().contains("A1 (PKCS12)"));
			JsonObject mscapi = host.pedir("4", "SETCONFIG", config("{\"pinTypeChoosen\":\"ALWAYS\",\"provider\":\"MSCAPI\",\"proxyConfigType\":\"SYSTEM\"}"));
			assertEquals("REQUEST_MALFORMADA", codigoErro(mscapi));
			assertTrue(mscapi.getAsJsonObject("exception").get("userMessage").getAsString().contains("MSCAPI"));
		}
		// A second process on the same home rereads what request 2 saved, which also shows that
		// the two rejected SETCONFIG calls wrote nothing.
		try (HostNativo host = new HostNativo(JAR, home)) {
			JsonObject relida = host.pedir("1", "GETCONFIG", JsonNull.INSTANCE).getAsJsonObject("response");
			assertEquals("CONFIRM_ONLY", relida.get("pinTypeChoosen").getAsString());
			assertEquals("PERSONAL", relida.get("proxyConfigType").getAsString());
			assertEquals(3128, relida.get("proxyPort").getAsInt());
			assertEquals("http://127.0.0.1:1/config.json", relida.get("configJsonUrl").getAsString());
			JsonObject driver = relida.getAsJsonArray("userPKCS11DriversList").get(0).getAsJsonObject();
			assertEquals("/usr/lib/softhsm/libsofthsm2.so", driver.get("path").getAsString());
		}
	}

	@Test
	void statusInfoDaAVersaoOSistemaAJvmEAPasta() throws Exception {
		File home = home("status");
		try (HostNativo host = new HostNativo(JAR, home)) {
			JsonObject status = host.pedir("1", "STATUSINFO", JsonNull.INSTANCE).getAsJsonObject("response");
			assertEquals("1.2.0", status.get("version").getAsString());
			assertTrue(status.get("operatingSystem").getAsString().contains("Linux"));
			assertTrue(status.get("javaVersion").getAsString().startsWith(System.getProperty("java.specification.version")));
			// Both paths are made canonical before comparing, so relative and absolute forms of
			// the same folder match.
			assertEquals(new File(home, "assinador").getCanonicalPath(), new File(status.get("trt3SignerDir").getAsString()).getCanonicalPath());
		}
	}

	@Test
	void defaultConfigVemDoConfigJsonServidoOuDoEmbutidoQuandoOServidorNaoODa() throws Exception {
		File pasta = new File("target/it-config-json");
		Files.createDirectories(pasta.toPath());
		Files.writeString(new File(pasta, "config.json").toPath(), "{\"cacheURL\":\"http://127.0.0.1:18090/CacheAssinaturaDigital\",\"lastNativeVersion\":\"1.2.0\"}");
		// Serves the folder over HTTP on port 18766 inside this JVM, so the host can fetch
		// config.json from it.
		ServidorArquivos.main(new String[] { "18766", pasta.getPath() });
		JsonObject daExtensao = config("{\"obtidoDoServer\":true,\"cacheURL\":\"http://extensao\"}");

		// home() deletes the folder again, so each block starts with only a config.properties that
		// points at the served address.
		try (HostNativo host = new HostNativo(JAR, configJson(home("defaultconfig"), "http://127.0.0.1:18766/config.json"))) {
			JsonObject doServidor = host.pedir("1", "DEFAULTCONFIG", daExtensao).getAsJsonObject("response");
			assertTrue(doServidor.get("obtidoDoServer").getAsBoolean());
			assertEquals("http://127.0.0.1:18090/CacheAssinaturaDigital", doServidor.get("cacheURL").getAsString());
		}
		// 404: fica a embutida, e a da extensão vence quando veio do servidor
		try (HostNativo host = new HostNativo(JAR, configJson(home("defaultconfig"), "http://127.0.0.1:18766/ausente.json"))) {
			assertFalse(host.pedir("1", "DEFAULTCONFIG", JsonNull.INSTANCE).getAsJsonObject("response").get("obtidoDoServer").getAsBoolean());
			assertEquals("http://extensao", host.pedir("2", "DEFAULTCONFIG", daExtensao).getAsJsonObject("response").get("cacheURL").getAsString());
		}
	}

	@Test
	void listFilesDevolveOsArquivosEscolhidosOuNenhumQuandoCancelado() throws Exception {
		File home = home("listfiles");
		File escolhido = new File(home, "documento.pdf");
		Files.writeString(escolhido.toPath(), "%PDF");
		try (HostNativo host = new HostNativo(JAR, home)) {
			// enviar returns without a reply: the host stays on the file chooser until
			// responderJanela answers a window whose title matches Open or Abrir.
			host.enviar("1", "LISTFILES", config("{\"listaExtensoesArquivos\":\"pdf\",\"multiSelectionEnabled\":\"false\"}"));
			HostNativo.responderJanela("Open|Abrir", escolhido.getAbsolutePath());
			JsonObject arquivo = host.resposta("1", 60).getAsJsonObject("response").getAsJsonArray("arquivos").get(0).getAsJsonObject();
			// The reply's file entry must contain the canonical path of the chosen file.
			assertTrue(arquivo.toString().contains(escolhido.getCanonicalPath()));

			host.enviar("2", "LISTFILES", config("{\"listaExtensoesArquivos\":\"pdf\",\"multiSelectionEnabled\":\"true\"}"));
			// Answering with null cancels the chooser. This comes back as the
			// NENHUM_ARQUIVO_SELECIONADO error, not as an empty list.
			HostNativo.responderJanela("Open|Abrir", null);
			assertEquals("NENHUM_ARQUIVO_SELECIONADO", codigoErro(host.resposta("2", 60)));
		}
	}

	@Test
	void readLogFileGravaUmZipComOsLogsNaPastaEscolhida() throws Exception {
		File home = home("readlog");
		File destino = new File(home, "destino");
		Files.createDirectories(destino.toPath());
		try (HostNativo host = new HostNativo(JAR, home)) {
			host.enviar("1", "READLOGFILE", JsonNull.INSTANCE);
			HostNativo.responderJanela("Escolha o diret", destino.getAbsolutePath());
			assertTrue(host.resposta("1", 60).get("response").getAsString().startsWith("Arquivo com logs gerado em"));
			// The destination was created empty, so exactly one file means only the zip was
			// written there.
			File[] zips = destino.listFiles();
			assertEquals(1, zips.length);
			try (ZipFile zip = new ZipFile(zips[0])) {
				assertTrue(zip.stream().anyMatch(entrada -> entrada.getName().endsWith("trt3signer-native.log")));
			}

			host.enviar("2", "READLOGFILE", JsonNull.INSTANCE);
			HostNativo.responderJanela("Escolha o diret", null);
			// A cancelled folder choice is not an error: the reply carries the text Operação
			// abortada as its response.
			assertEquals("Operação abortada", host.resposta("2", 60).get("response").getAsString());
		}
	}

	@Test
	void setConfigEmUmaInstanciaFazAOutraAvisarSuaExtensao() throws Exception {
		File home = home("duas");
		// Both processes share one home, so a configuration saved by one is visible to the other.
		try (HostNativo primeira = new HostNativo(JAR, home); HostNativo segunda = new HostNativo(JAR, home)) {
			primeira.pedir("1", "version", new JsonPrimitive("1.2.0"));
			segunda.pedir("1", "version", new JsonPrimitive("1.2.0"));
			assertTrue(primeira.pedir("2", "SETCONFIG", config(CONFIG)).get("success").getAsBoolean());
			// The second instance sent nothing after its version request, yet it gets an
			// unsolicited message with id NATIVE telling its extension the configuration changed.
			// Its next GETCONFIG then shows the new value.
			JsonObject aviso = segunda.resposta("NATIVE", 30);
			assertEquals("CONFIG_CHANGED_ANOTHER_INSTANCE", aviso.getAsJsonObject("response").get("type").getAsString());
			assertEquals("CONFIRM_ONLY", segunda.pedir("3", "GETCONFIG", JsonNull.INSTANCE).getAsJsonObject("response").get("pinTypeChoosen").getAsString());
		}
	}
}
