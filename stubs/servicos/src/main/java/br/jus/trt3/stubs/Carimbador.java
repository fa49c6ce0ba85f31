// Stand-in (stubs/): carimbos do tempo RFC 3161 para ServicoCache e ServidorTSA.
package br.jus.trt3.stubs;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Substitui a Autoridade de Carimbo do Tempo: gera carimbos RFC 3161 de verdade (Bouncy Castle)
 * com a chave e o certificado da ACT de teste (act.key / act.pem da pasta feita por gerar-pki.sh).
 * Usado pelo ServicoCache (/proxyProtocoladora) e pelo ServidorTSA.
 */
public class Carimbador {

	/** Política pedida pelo cliente TCP (BouncyCastleTSPClient); usada quando o pedido não traz outra. */
	public static final String POLITICA = "1.3.6.1.4.1.14975.2.1.0";

	private final TimeStampTokenGenerator gerador;
	private final AtomicLong serie = new AtomicLong(System.currentTimeMillis());

	public Carimbador(Path pki) throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		List<Certificate> certificados = new ArrayList<>();
		for (String nome : new String[] { "act.pem", "cadeia.pem" }) {
			try (InputStream in = Files.newInputStream(pki.resolve(nome))) {
				certificados.addAll(cf.generateCertificates(in));
			}
		}
		String pem = Files.readString(pki.resolve("act.key")).replaceAll("-----[^-]+-----|\\s", "");
		PrivateKey chave = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
		gerador = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", chave, (X509Certificate) certificados.get(0)),
				new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
				new ASN1ObjectIdentifier(POLITICA));
		gerador.addCertificates(new JcaCertStore(certificados));
	}

	/** Carimbo (TimeStampToken) para o pedido; política e nonce vêm do pedido, quando houver. */
	public synchronized TimeStampToken carimbar(TimeStampRequest pedido) throws Exception {
		return gerador.generate(pedido, BigInteger.valueOf(serie.incrementAndGet()), new Date());
	}

	/** TimeStampResp em DER para um TimeStampReq em DER (concedido, ou recusado se o pedido for inválido). */
	public synchronized byte[] responder(byte[] pedido) throws Exception {
		return new TimeStampResponseGenerator(gerador, TSPAlgorithms.ALLOWED)
				.generate(new TimeStampRequest(pedido), BigInteger.valueOf(serie.incrementAndGet()), new Date()).getEncoded();
	}
}
