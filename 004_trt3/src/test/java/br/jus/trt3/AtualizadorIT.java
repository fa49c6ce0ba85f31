/*
 * Launches the updater jar as a separate host process with HOME as its home directory. Each test
 * sends it requests made of an id, an action and a payload, and reads the JSON replies. The tests
 * cover the version answer, echoing of certList and native payloads, rejection of unknown actions,
 * and shutdown once the host's input is closed. instancias() counts instance rows in the host's
 * own H2 database.
 */
package br.jus.trt3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** O host atualizador iniciado como pelo navegador (java -jar) e conduzido como pela extensão. */
class AtualizadorIT {

	static final File JAR = new File("target/trt3signer-updater-1.2.0.jar");
	static final File HOME = new File("target/it-home");

	static int instancias() throws Exception {
		// AUTO_SERVER=TRUE lets this test open the database file while the host process also has
		// it open.
		try (Connection conexao = DriverManager.getConnection("jdbc:h2:" + HOME.getAbsolutePath()
				+ "/assinador/db/trt3signer;AUTO_SERVER=TRUE", "trt3signer", "DB_PASSWORD_PLACEHOLDER");
				ResultSet rs = conexao.createStatement().executeQuery("SELECT COUNT(*) FROM TB_NATIVE_INSTANCE")) {
			// COUNT(*) always yields exactly one row, so the result of next() needs no check.
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void versionRespondeAVersaoDaExtensaoQuandoCompativelSenaoADoNativo() throws Exception {
		try (HostNativo host = new HostNativo(JAR, HOME)) {
			assertEquals("1.1.1", host.pedir("1", "version", new JsonPrimitive("1.1.1")).get("response").getAsString());
			assertEquals("1.2.0", host.pedir("2", "version", new JsonPrimitive("1.2.0.100")).get("response").getAsString());
		}
	}

	@Test
	void certListENativeEcoamOPedidoEAcaoDesconhecidaEhRecusada() throws Exception {
		try (HostNativo host = new HostNativo(JAR, HOME)) {
			JsonObject payload = JsonParser.parseString("{\"a\":\"b\"}").getAsJsonObject();
			// certList replies with the payload unchanged, under "response".
			assertEquals(payload, host.pedir("1", "certList", payload).get("response"));
			JsonObject nativo = host.pedir("2", "native", payload);
			assertTrue(nativo.get("success").getAsBoolean());
			assertEquals(payload, nativo.get("response"));
			// An unknown action replies with success false and the code ACTION_DESCONHECIDA inside
			// "exception".
			JsonObject desconhecida = host.pedir("3", "naoExiste", new JsonPrimitive(""));
			assertFalse(desconhecida.get("success").getAsBoolean());
			assertEquals("ACTION_DESCONHECIDA", desconhecida.getAsJsonObject("exception").get("code").getAsString());
		}
	}

	@Test
	void fecharAEntradaEncerraOHostERemoveSuaInstanciaEOLogFicaEmArquivo() throws Exception {
		try (HostNativo host = new HostNativo(JAR, HOME)) {
			host.pedir("1", "version", new JsonPrimitive("1.2.0"));
			// The version request makes sure the host is up and has registered exactly one
			// instance row.
			assertEquals(1, instancias());
			assertTrue(host.fecharEntrada(30));
		}
		// Checked after the try-with-resources has closed the host, so the host's removal of its
		// instance row is visible.
		assertEquals(0, instancias());
		// The host logs to a file under assinador/native, and the file must hold both the start
		// message and the stop message.
		String log = Files.readString(new File(HOME, "assinador/native/trt3signer-updater.log").toPath());
		assertTrue(log.contains("App iniciada") && log.contains("Parando Aplicação"));
	}
}
