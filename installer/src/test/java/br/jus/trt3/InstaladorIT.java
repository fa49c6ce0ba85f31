/*
 * Runs the installer jar in a child JVM with user.home pointed at target/it-home and confirms its
 * dialogs through standard input. It then starts the installed hosts the way the browser does,
 * from the "path" in their manifests. The four tests run in order over that shared home. The first
 * wipes the home and installs. The second reinstalls, checks that the previous install moves to
 * OLD and that config.properties is kept, and checks that a second installer is turned away. The
 * third serves an update site with ServidorArquivos on the port taken from getdown.txt. The fourth
 * seeds a live instance that holds the UPDATE_NATIVE token in H2.
 */
package br.jus.trt3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.trt3.stubs.ServidorArquivos;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * O instalador sob Xvfb numa casa nova (target/it-home), os hosts instalados iniciados como pelo
 * navegador (o "path" do manifesto) e o "update" contra o stand-in do host de atualização. Em ordem:
 * cada teste parte da instalação do anterior.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 300, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class InstaladorIT {

	/**
	 * Absolute paths are needed because the child process runs with HOME as its working directory.
	 */
	static final File JAR = new File("target/trt3signer-installer-1.2.0.jar").getAbsoluteFile();
	static final File HOME = new File("target/it-home").getAbsoluteFile();
	static final File NATIVE = new File(HOME, "assinador/native");
	static final File CONFIG = new File(NATIVE, "config.properties");

	/** O instalador com um ouvinte que escreve "JANELA <texto>" a cada diálogo; uma linha no stdin dá OK nele. */
	public static class Janelas {
		/**
		 * Runs as the main class of the installer's JVM, registering the window listener before
		 * the installer starts so its first dialog is not missed.
		 */
		public static void main(String[] args) {
			Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
				if (e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog) {
					// Precondition: the dialog's first content component is a JOptionPane,
					// otherwise this cast throws inside the listener.
					JOptionPane painel = (JOptionPane) ((JDialog) e.getSource()).getContentPane().getComponent(0);
					// Runs of whitespace, line breaks included, collapse to single spaces so the
					// whole message reaches the parent as one readLine line.
					System.out.println("JANELA " + String.valueOf(painel.getMessage()).replaceAll("\\s+", " "));
					// A separate thread waits on stdin so the event thread stays free, and each
					// newline from the parent confirms one dialog.
					new Thread(() -> {
						try {
							System.in.read();
						} catch (Exception x) {
						}
						// setValue runs on the Swing event thread, and setting OK_OPTION makes the
						// option pane's dialog close.
						SwingUtilities.invokeLater(() -> painel.setValue(JOptionPane.OK_OPTION));
					}).start();
				}
			}, AWTEvent.WINDOW_EVENT_MASK);
			br.jus.trt3.installer.Main.main(args);
		}
	}

	static Process instalador() throws Exception {
		// The classpath joins the installer jar and test-classes so Janelas can be loaded, and
		// stderr is inherited so installer errors appear in the test output.
		return new ProcessBuilder("java", "-Duser.home=" + HOME, "-cp", JAR + File.pathSeparator
				+ new File("target/test-classes").getAbsolutePath(), Janelas.class.getName())
				.directory(HOME).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** Texto do próximo diálogo do instalador. */
	static String janela(Process instalador) throws Exception {
		BufferedReader saida = new BufferedReader(new InputStreamReader(instalador.getInputStream()));
		// Output lines without the JANELA prefix are skipped.
		for (String linha; (linha = saida.readLine()) != null;) {
			if (linha.startsWith("JANELA ")) {
				return linha;
			}
		}
		// End of output returns an empty string, so the callers' contains checks fail instead of
		// hanging.
		return "";
	}

	static void ok(Process instalador) throws Exception {
		instalador.getOutputStream().write('\n');
		instalador.getOutputStream().flush();
		// After the OK the installer must exit within 60 seconds.
		assertTrue(instalador.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
	}

	static JsonObject manifesto(String pasta, String nome) throws Exception {
		return JsonParser.parseString(Files.readString(new File(HOME, pasta + "/" + nome + ".json").toPath())).getAsJsonObject();
	}

	/** O host como o Firefox o inicia: o "path" do manifesto, com o manifesto e o id da extensão. */
	static HostNativo navegador(String nome) throws Exception {
		String manifesto = new File(HOME, ".mozilla/native-messaging-hosts/" + nome + ".json").getPath();
		// Arguments are the manifest's path, then the manifest file, then the extension id.
		// JAVA_TOOL_OPTIONS carries user.home into the JVM that the .sh launcher starts.
		return new HostNativo(List.of(manifesto(".mozilla/native-messaging-hosts", nome).get("path").getAsString(), manifesto,
				"assinador@exemplo"), Map.of("JAVA_TOOL_OPTIONS", "-Duser.home=" + HOME));
	}

	static Connection banco() throws Exception {
		// NATIVE.getParent() is HOME/assinador, so this is the same database file AtualizadorIT
		// opens.
		return DriverManager.getConnection("jdbc:h2:" + NATIVE.getParent() + "/db/trt3signer;AUTO_SERVER=TRUE", "trt3signer",
				"DB_PASSWORD_PLACEHOLDER");
	}

	static void atualizar(Connection banco, String sql, Object... valores) throws Exception {
		try (PreparedStatement comando = banco.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++) {
				// JDBC parameters are 1-based, hence i + 1.
				comando.setObject(i + 1, valores[i]);
			}
			comando.executeUpdate();
		}
	}

	static int porta() throws Exception {
		String appbase = Files.readAllLines(new File(NATIVE, "getdown.txt").toPath()).stream()
				.filter(l -> l.startsWith("appbase")).findFirst().get().split("=", 2)[1].trim();
		return URI.create(appbase).getPort();
	}

	@Test
	@Order(1)
	void instalaNumaCasaNovaEOAssinadorDoManifestoRespondeVersion() throws Exception {
		// Reverse order deletes files before the directories that contain them.
		if (HOME.exists()) {
			try (var arquivos = Files.walk(HOME.toPath())) {
				arquivos.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		HOME.mkdirs();
		Process instalador = instalador();
		assertTrue(janela(instalador).contains("com sucesso"));
		ok(instalador);

		// substring(7) strips the seven-character "code = " prefix, leaving the file name.
		List<String> codigos = Files.readAllLines(new File(NATIVE, "getdown.txt").toPath()).stream()
				.filter(l -> l.startsWith("code = ")).map(l -> l.substring(7)).toList();
		assertTrue(codigos.containsAll(List.of("trt3signer-native-1.2.0.jar", "trt3signer-updater-1.2.0.jar")) && codigos.size() > 10);
		codigos.forEach(c -> assertTrue(new File(NATIVE, c).isFile(), c));
		assertTrue(new File(HOME, "assinador/getdown-1.7.0.jar").isFile());
		for (String nome : List.of("trt3signer.native", "trt3signer.updater")) {
			assertTrue(new File(NATIVE, nome + ".sh").canExecute() && new File(NATIVE, nome + ".chrome.json").isFile());
			for (String pasta : List.of(".mozilla/native-messaging-hosts", ".config/google-chrome/NativeMessagingHosts")) {
				JsonObject json = manifesto(pasta, nome);
				assertEquals(nome, json.get("name").getAsString());
				assertEquals(new File(NATIVE, nome + ".sh").getPath(), json.get("path").getAsString());
			}
		}

		// config.json no loopback (sem servidor, a busca falha e o Main a registra no log); mantido na reinstalação
		Files.writeString(CONFIG.toPath(), "last.update=teste\nconfig.json.url=http://127.0.0.1:" + porta() + "/config.json\n");
		try (HostNativo assinador = navegador("trt3signer.native")) {
			assertEquals("1.2.0", assinador.pedir("1", "version", new JsonPrimitive("1.2.0")).get("response").getAsString());
			assertTrue(assinador.fecharEntrada(30));
		}
	}

	@Test
	@Order(2)
	void reinstalarMoveAInstalacaoParaOLDMantemConfigPropertiesERecusaUmSegundoInstalador() throws Exception {
		// Read before reinstalling so it can be compared afterwards.
		String config = Files.readString(CONFIG.toPath());
		Process primeiro = instalador();
		assertTrue(janela(primeiro).contains("com sucesso"));
		// Started while the first installer's success dialog is still open, so it asks whether to
		// proceed instead of installing.
		Process segundo = instalador();
		assertTrue(janela(segundo).contains("prosseguir com esta instala"));
		// The second installer is confirmed first. The first installer's dialog stays open until
		// then.
		ok(segundo);
		ok(primeiro);

		assertTrue(new File(HOME, "assinador/OLD/native/trt3signer-native-1.2.0.jar").isFile());
		assertTrue(new File(HOME, "assinador/OLD/getdown-1.7.0.jar").isFile());
		assertTrue(new File(NATIVE, "trt3signer-native-1.2.0.jar").isFile());
		assertEquals(config, Files.readString(CONFIG.toPath()));
	}

	@Test
	@Order(3)
	void updateTrazOJarNovoDoHostDeAtualizacaoERespondeAVersao() throws Exception {
		File site = new File("target/update-host").getAbsoluteFile();
		File jarNoHost = new File(site, "native/trt3signer-native-1.2.0.jar");
		// Builds the update site, then changes the jar, then reruns the script with --digest so
		// the site's digests match the changed jar.
		assertEquals(0, new ProcessBuilder("sh", "../stubs/update-host/preparar.sh", site.getPath()).inheritIO().start().waitFor());
		// A zip filesystem over the jar adds a new entry, so the served jar differs from the
		// installed one.
		try (FileSystem jar = FileSystems.newFileSystem(jarNoHost.toPath())) {
			Files.writeString(jar.getPath("atualizado.txt"), "versão do host de atualização");
		}
		assertEquals(0, new ProcessBuilder("sh", "../stubs/update-host/preparar.sh", "--digest", site.getPath()).inheritIO().start().waitFor());
		ServidorArquivos.main(new String[] { String.valueOf(porta()), site.getPath() });

		try (HostNativo atualizador = navegador("trt3signer.updater")) {
			assertEquals("1.2.0", atualizador.pedir("1", "update", new JsonPrimitive("")).get("response").getAsString());
			assertTrue(atualizador.fecharEntrada(30));
		}
		// A mismatch of -1 means the installed jar is now byte-identical to the one served.
		assertEquals(-1, Files.mismatch(jarNoHost.toPath(), new File(NATIVE, "trt3signer-native-1.2.0.jar").toPath()));
	}

	@Test
	@Order(4)
	void oAtualizadorAvisaAsOutrasInstanciasERecusaUpdateComOTokenEmOutraInstanciaViva() throws Exception {
		try (HostNativo assinador = navegador("trt3signer.native")) {
			// The version request makes the signer register its instance row.
			assinador.pedir("1", "version", new JsonPrimitive("1.2.0"));
			try (Connection banco = banco()) {
				List<String> ids = new ArrayList<>();
				try (ResultSet rs = banco.createStatement().executeQuery("SELECT ID FROM TB_NATIVE_INSTANCE")) {
					while (rs.next()) {
						ids.add(rs.getString(1));
					}
				}
				assertEquals(1, ids.size());
				Timestamp agora = new Timestamp(System.currentTimeMillis());
				// Equal creation and keep-alive times of now make "outra" count as alive.
				atualizar(banco, "INSERT INTO TB_NATIVE_INSTANCE (ID, DATAHORACRIACAO, DATAHORALASTKEEPALIVE) VALUES (?, ?, ?)", "outra", agora, agora);
				// UPDATE_NATIVE is held by "outra", so the updater cannot lock it.
				atualizar(banco, "INSERT INTO TB_TOKEN (ID, LIVRE, INSTANCE_ID, DATAHORAALOCACAO) VALUES (?, ?, ?, ?)", "UPDATE_NATIVE", false, "outra", agora);
				try (HostNativo atualizador = navegador("trt3signer.updater")) {
					// o assinador marca lida a linha UPDATE_NEEDED e o coordenador apaga as lidas; com o
					// destinatário vivo, uma linha vista e depois apagada foi lida
					boolean vista = false, lida = false;
					// Polls every 100 ms for up to 30 seconds.
					for (long fim = System.currentTimeMillis() + 30000; !lida && System.currentTimeMillis() < fim; Thread.sleep(100)) {
						try (PreparedStatement consulta = banco.prepareStatement(
								"SELECT LIDA FROM TB_NOTIFY_INSTANCE WHERE MESSAGETYPE = ? AND DESTINO_INSTANCE_ID = ?")) {
							consulta.setString(1, "UPDATE_NEEDED");
							consulta.setString(2, ids.get(0));
							ResultSet rs = consulta.executeQuery();
							boolean existe = rs.next();
							// If the row was seen and has since disappeared, lida takes vista,
							// which is true. A row that was never seen leaves lida false.
							lida = existe ? rs.getBoolean(1) : vista;
							vista |= existe;
						}
					}
					assertTrue(vista && lida);

					JsonObject recusa = atualizador.pedir("2", "update", new JsonPrimitive(""));
					assertFalse(recusa.get("success").getAsBoolean());
					// The update is refused with this code because the token is held by a live
					// instance.
					assertEquals("ERRO_UPDATE_TOKEN_NOT_LOCKED", recusa.getAsJsonObject("exception").get("code").getAsString());
					assertTrue(atualizador.fecharEntrada(30));
				} finally {
					// The finally block removes the seeded rows even when an assertion fails, so
					// they do not stay in the shared database.
					atualizar(banco, "DELETE FROM TB_TOKEN WHERE ID = ?", "UPDATE_NATIVE");
					atualizar(banco, "DELETE FROM TB_NATIVE_INSTANCE WHERE ID = ?", "outra");
				}
			}
			// The signer is closed last, after the updater and the seeded rows are gone.
			assertTrue(assinador.fecharEntrada(30));
		}
	}
}
