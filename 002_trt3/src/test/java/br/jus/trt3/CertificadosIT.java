/*
 * Integration tests of certificate listing, hash signing and driver checking against a SoftHSM
 * token filled from a generated test PKI. preparar() runs the PKI and token scripts once. It then
 * starts a certificate cache service that trusts the PKI, a second one that does not, and a file
 * server for two config.json variants, and records the SHA-1 ids of four test certificates.
 * home(nome, configJson) saves a configuration with the SoftHSM driver through a short-lived host,
 * so the next host() started on that home reads it. conferir() checks a returned CAdES signature
 * with Bouncy Castle.
 */
package br.jus.trt3;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.trt3.stubs.ServicoCache;
import br.jus.trt3.stubs.ServidorArquivos;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * certList, SIGNHASH e VALIDAPKCS11 com o token SoftHSM (PKI de teste), validados pelo ServicoCache; o driver e o
 * config.json chegam pelo SETCONFIG, como o usuário os deixa.
 */
class CertificadosIT {

	/**
	 * The PKI folder holds each certificate as nome.pem plus .p12 files; the token folder holds
	 * the softhsm2.conf given to every host.
	 */
	static final File PKI = new File("target/it-pki").getAbsoluteFile(), TOKEN = new File("target/it-token").getAbsoluteFile();
	/**
	 * PIN is the title of the token PIN dialog and is used to find and answer that window.
	 */
	static final String CACHE = "http://127.0.0.1:18791/CacheAssinaturaDigital", PIN = "PIN do certificado";
	/**
	 * SHA-1 ids of the four test certificates, filled by preparar(); usuario also marks that setup
	 * has already run.
	 */
	static String usuario, revogado, expirado, outroCpf;

	/** PKI, token, ServicoCache e os config.json, uma vez para as duas classes de teste. */
	@BeforeAll
	static synchronized void preparar() throws Exception {
		// With synchronized and this guard, later calls return at once. usuario is set only near
		// the end, so a setup that fails earlier leaves it null.
		if (usuario != null) {
			return;
		}
		executar("bash", "../stubs/pki/gerar-pki.sh", PKI.getPath());
		executar("bash", "../stubs/pki/gerar-token.sh", TOKEN.getPath(), PKI.getPath());
		// The trusting cache listens on 18791 inside this JVM.
		ServicoCache.main(new String[] { "18791", PKI.getPath() });
		// Um cache cujas ACs confiáveis não são as da PKI: só o certificado da ACT (não é AC) na pasta
		File semConfianca = new File("target/it-pki-sem-confianca");
		Files.createDirectories(semConfianca.toPath());
		// Each pair is a source name and a target name. The ACT certificate is also copied as
		// cadeia.pem, so the chain this cache trusts holds no CA of the PKI.
		for (String[] copia : new String[][] { { "act.pem", "act.pem" }, { "act.key", "act.key" }, { "act.pem", "cadeia.pem" } }) {
			Files.copy(new File(PKI, copia[0]).toPath(), new File(semConfianca, copia[1]).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		// This cache runs in its own JVM on 18792 with the same class path; the shutdown hook
		// kills it when the test JVM exits.
		Process cacheSemConfianca = processo("java", "-cp", System.getProperty("java.class.path"), ServicoCache.class.getName(), "18792",
				semConfianca.getPath());
		Runtime.getRuntime().addShutdownHook(new Thread(cacheSemConfianca::destroy));
		File configs = new File("target/it-configs");
		Files.createDirectories(configs.toPath());
		// config.json names the trusting cache and sem-cache.json has an empty cacheURL; both are
		// served on 18793.
		Files.writeString(new File(configs, "config.json").toPath(), "{\"cacheURL\":\"" + CACHE + "\"}");
		Files.writeString(new File(configs, "sem-cache.json").toPath(), "{\"cacheURL\":\"\"}");
		ServidorArquivos.main(new String[] { "18793", configs.getPath() });
		usuario = sha1("usuario");
		revogado = sha1("revogado");
		expirado = sha1("expirado");
		outroCpf = sha1("outro-cpf");
		// Pause of 2000 ms after starting the services, before any test sends them requests.
		Thread.sleep(2000);
	}

	/** O stdout do processo de testes é o canal do failsafe: o dos filhos é descartado. */
	static Process processo(String... comando) throws Exception {
		// Child stdout is discarded while child stderr goes to the test output.
		return new ProcessBuilder(comando).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	static void executar(String... comando) throws Exception {
		// The joined command becomes the failure message when the exit status is not 0.
		assertEquals(0, processo(comando).waitFor(), String.join(" ", comando));
	}

	static X509Certificate certificado(String nome) throws Exception {
		try (FileInputStream in = new FileInputStream(new File(PKI, nome + ".pem"))) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	static String sha1(String nome) throws Exception {
		// Uppercase hex of the SHA-1 over the DER encoding, 40 characters; the assertions compare
		// these ids with the subjectDN field of certList replies.
		return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(certificado(nome).getEncoded()));
	}

	/** O host como o navegador o inicia, com o token SoftHSM no ambiente. */
	static HostNativo host(File home) throws Exception {
		// user.home points the host at the test home, and SOFTHSM2_CONF lets the SoftHSM library
		// find the generated token.
		return new HostNativo(List.of("java", "-Duser.home=" + home.getAbsolutePath(), "-Dh2.bindAddress=127.0.0.1", "-jar",
				AssinadorIT.JAR.getAbsolutePath()), Map.of("SOFTHSM2_CONF", new File(TOKEN, "softhsm2.conf").getPath()));
	}

	/** Home nova cujo usuário adicionou o driver SoftHSM e apontou o config.json dado (lido na próxima inicialização). */
	static File home(String nome, String configJson) throws Exception {
		File home = AssinadorIT.home(nome);
		try (HostNativo host = host(home)) {
			String config = AssinadorIT.CONFIG.replace("127.0.0.1:1/config.json", "127.0.0.1:18793/" + configJson);
			assertTrue(host.pedir("0", "SETCONFIG", AssinadorIT.config(config)).get("success").getAsBoolean());
			// The host is closed before returning, so the test's own host is the first start that
			// reads the saved configuration.
			host.fecharEntrada(30);
		}
		return home;
	}

	/**
	 * Arguments alternate key and value, and all are added as JSON strings, so onlyValid true
	 * travels as the string "true". An odd count throws on the last key.
	 */
	static JsonObject pedido(String... chavesValores) {
		JsonObject pedido = new JsonObject();
		for (int i = 0; i < chavesValores.length; i += 2) {
			pedido.addProperty(chavesValores[i], chavesValores[i + 1]);
		}
		return pedido;
	}

	/** "valid validationInfo" de cada certificado listado, pelo id (SHA-1) dele. */
	static Map<String, String> lista(JsonObject resposta) {
		Map<String, String> lista = new TreeMap<>();
		for (JsonElement e : resposta.getAsJsonArray("response")) {
			JsonObject c = e.getAsJsonObject();
			// The subjectDN field carries the certificate id. The value is the valid status alone
			// when the reply has no validationInfo, as with UNKNOWN.
			lista.put(c.get("subjectDN").getAsString(), c.get("valid").getAsString() + (c.has("validationInfo") ? " " + c.get("validationInfo").getAsString() : ""));
		}
		return lista;
	}

	static void esperarJanela(String titulo) throws Exception {
		// xdotool waits for a visible window whose name matches. timeout ends the wait after 60 s,
		// and the exit status is ignored.
		processo("timeout", "60", "xdotool", "search", "--sync", "--onlyvisible", "--name", titulo).waitFor();
	}

	/**
	 * Confere a CAdES destacada do conteúdo com o Bouncy Castle: assinada pelo certificado, com a cadeia (3), as LCRs
	 * das duas ACs e, se pedido, o carimbo do tempo da ACT sobre a assinatura.
	 */
	static void conferir(byte[] cms, byte[] conteudo, X509Certificate assinante, boolean comCarimbo) throws Exception {
		CMSSignedData assinatura = new CMSSignedData(new CMSProcessableByteArray(conteudo), cms);
		// Only the first signer is checked.
		SignerInformation signatario = assinatura.getSignerInfos().getSigners().iterator().next();
		assertTrue(signatario.verify(new JcaSimpleSignerInfoVerifierBuilder().build(assinante)));
		// The signed messageDigest attribute must equal the SHA-1 of the content, which shows the
		// host signed the hash it was sent.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(conteudo), ASN1OctetString
				.getInstance(signatario.getSignedAttributes().get(CMSAttributes.messageDigest).getAttrValues().getObjectAt(0)).getOctets());
		// Passing null to getMatches returns every certificate or CRL in the store.
		assertEquals(3, assinatura.getCertificates().getMatches(null).size());
		assertEquals(2, assinatura.getCRLs().getMatches(null).size());
		AttributeTable naoAssinados = signatario.getUnsignedAttributes();
		Attribute carimbo = naoAssinados == null ? null : naoAssinados.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		// The timestamp must be present exactly when one is expected.
		assertEquals(comCarimbo, carimbo != null);
		if (comCarimbo) {
			TimeStampToken token = new TimeStampToken(ContentInfo.getInstance(carimbo.getAttrValues().getObjectAt(0)));
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(certificado("act")));
			// The stamped imprint must be the SHA-1 of the signature value, so the timestamp
			// covers this signature.
			assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(signatario.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
		}
	}

	@Test
	void certListValidaPeloCacheOuDaUnknownSemURL() throws Exception {
		// This home's config.json has an empty cacheURL, so requests 1 to 3 are validated only
		// because they carry a cacheURL themselves.
		try (HostNativo host = host(home("certlist", "sem-cache.json"))) {
			JsonObject resposta = host.pedir("1", "certList", pedido("cacheURL", CACHE));
			X509Certificate x509 = certificado("usuario");
			JsonObject porId = new JsonObject();
			resposta.getAsJsonArray("response").forEach(c -> porId.add(c.getAsJsonObject().get("subjectDN").getAsString(), c));
			assertEquals("FULANO DE TAL:12345678909", porId.getAsJsonObject(usuario).get("subject").getAsString());
			assertEquals(x509.getIssuerX500Principal().getName(), porId.getAsJsonObject(usuario).get("issuer").getAsString());
			// Formatted with this JVM's default date format, which the host's expiration text must
			// match.
			assertEquals(DateFormat.getDateInstance().format(x509.getNotAfter()), porId.getAsJsonObject(usuario).get("expiration").getAsString());
			assertEquals(Map.of(usuario, "VALID Certificado válido", outroCpf, "VALID Certificado válido", revogado,
					"INVALID Certificado revogado", expirado, "INVALID Certificado vencido"), lista(resposta));

			// The cache on 18792 trusts no CA of the PKI, so even the valid user certificate is
			// reported as an untrusted chain.
			assertEquals("INVALID Cadeia de certificação não confiável",
					lista(host.pedir("2", "certList", pedido("cacheURL", "http://127.0.0.1:18792/CacheAssinaturaDigital"))).get(usuario));
			// onlyValid drops the revoked and expired certificates; forceReload is sent along with
			// it.
			assertEquals(Map.of(usuario, "VALID Certificado válido", outroCpf, "VALID Certificado válido"),
					lista(host.pedir("3", "certList", pedido("cacheURL", CACHE, "onlyValid", "true", "forceReload", "true"))));
			// sem cacheURL no pedido e vazia no config.json
			assertEquals(Map.of(usuario, "UNKNOWN", outroCpf, "UNKNOWN", revogado, "UNKNOWN", expirado, "UNKNOWN"),
					lista(host.pedir("4", "certList", new JsonObject())));
		}
	}

	@Test
	void semTokenDaOErroDoCodigoEComPkcs12ListaOArquivoDepoisDaSenha() throws Exception {
		// Created by AssinadorIT.home, so no PKCS#11 driver is configured and listing fails with
		// ERRO_OBJETO_ASSINATURA.
		File home = AssinadorIT.home("pkcs12");
		try (HostNativo host = host(home)) {
			JsonObject semToken = host.pedir("1", "certList", pedido("cacheURL", CACHE));
			assertEquals("ERRO_OBJETO_ASSINATURA", AssinadorIT.codigoErro(semToken));
			assertTrue(semToken.getAsJsonObject("exception").get("userMessage").getAsString().contains("token/smartcard está inserido"));

			JsonArray arquivos = new JsonArray();
			arquivos.add("/usr/lib/softhsm/libsofthsm2.so");
			arquivos.add(new File(PKI, "usuario.p12").getPath());
			// The SoftHSM library is recognised as PKCS11, while the .p12 file, which is not a
			// driver, comes back UNKNOWN.
			JsonArray tipos = host.pedir("2", "VALIDAPKCS11", arquivos).getAsJsonArray("response");
			assertEquals("PKCS11", tipos.get(0).getAsJsonObject().get("type").getAsString());
			assertEquals("UNKNOWN", tipos.get(1).getAsJsonObject().get("type").getAsString());

			String pkcs12 = "{\"pinTypeChoosen\":\"ALWAYS\",\"PKCS12Active\":true,\"PKCS12LocalFilePath\":\"" + new File(PKI, "outro-cpf.p12")
					+ "\",\"provider\":\"PKCS11\",\"proxyConfigType\":\"SYSTEM\"}";
			assertTrue(host.pedir("3", "SETCONFIG", AssinadorIT.config(pkcs12)).get("success").getAsBoolean());
			host.enviar("4", "certList", pedido("cacheURL", CACHE));
			// Senha do certificado is the title PinCallbackHandler uses when a PKCS#12 path is
			// set. With that file active, only its certificate is listed.
			HostNativo.responderJanela("Senha do certificado", "123456");
			assertEquals(Map.of(outroCpf, "VALID Certificado válido"), lista(host.resposta("4", 60)));
		}
	}

	@Test
	void signHashAssinaDepoisDoPinOuDaOErroDoCancelamentoDoPinErradoEDoIdDesconhecido() throws Exception {
		byte[] conteudo = "documento assinado por hash".getBytes(StandardCharsets.UTF_8);
		// The hash is sent as the uppercase hex SHA-1 of the content, which conferir later finds
		// in the signature.
		String hash = HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(conteudo));
		try (HostNativo host = host(home("signhash", "config.json"))) {
			assertEquals("NENHUM_CERTIFICADO_SELECIONADO",
					AssinadorIT.codigoErro(host.pedir("1", "SIGNHASH", pedido("hash", hash, "certificadoDN", "00" + usuario.substring(2)))));

			host.enviar("2", "SIGNHASH", pedido("hash", hash, "certificadoDN", usuario));
			// Null cancels the dialog, which gives USUARIO_CANCELOU_DIGITACAO_PIN; the wrong PIN
			// 9999 below gives ERRO_OBJETO_ASSINATURA instead.
			HostNativo.responderJanela(PIN, null);
			assertEquals("USUARIO_CANCELOU_DIGITACAO_PIN", AssinadorIT.codigoErro(host.resposta("2", 60)));

			host.enviar("3", "SIGNHASH", pedido("hash", hash, "certificadoDN", usuario));
			HostNativo.responderJanela(PIN, "9999");
			assertEquals("ERRO_OBJETO_ASSINATURA", AssinadorIT.codigoErro(host.resposta("3", 60)));

			host.enviar("4", "SIGNHASH", pedido("hash", hash, "certificadoDN", usuario));
			HostNativo.responderJanela(PIN, "1234");
			String cades = host.resposta("4", 60).get("response").getAsString();
			// This home's config.json names the trusting cache, and the signature must carry the
			// timestamp.
			conferir(Base64.getDecoder().decode(cades), conteudo, certificado("usuario"), true);
		}
	}

	@Test
	void enquantoUmaInstanciaEsperaOPinAOutraRecebeTokenLockError() throws Exception {
		File home = home("lock", "config.json");
		// A fixed 40-digit hex value, since only the lock is under test here.
		JsonObject assinar = pedido("hash", "2FD4E1C67A2D28FCED849EE1BB76E7391B93EB12", "certificadoDN", usuario);
		try (HostNativo primeira = host(home); HostNativo segunda = host(home)) {
			primeira.enviar("1", "SIGNHASH", assinar);
			// Waiting for the dialog ensures the first instance has reached the PIN prompt before
			// the second asks.
			esperarJanela(PIN);
			// The second instance fails at once with TOKEN_LOCK_ERROR instead of waiting.
			assertEquals("TOKEN_LOCK_ERROR", AssinadorIT.codigoErro(segunda.pedir("1", "SIGNHASH", assinar)));
			HostNativo.responderJanela(PIN, "1234");
			assertTrue(primeira.resposta("1", 60).get("success").getAsBoolean());

			// Once the first has finished, the second can sign, which shows the lock was released.
			segunda.enviar("2", "SIGNHASH", assinar);
			HostNativo.responderJanela(PIN, "1234");
			assertTrue(segunda.resposta("2", 60).get("success").getAsBoolean());
		}
	}
}
