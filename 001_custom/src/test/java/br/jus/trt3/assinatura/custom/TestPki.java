/*
 * Builds the whole PKI in the constructor from fresh 2048-bit RSA keys, so every run gets new keys
 * and validity dates set from the current clock. The two emite overloads issue every certificate,
 * each signed with SHA256withRSA under the issuer's key pair. lcr writes each signed CRL, and pem
 * wraps DER for the files the time-stamp server reads. Only raiz, intermediaria, bom and the
 * PKCS#12 path stay in fields; the other certificates live only in the keystore and the files.
 */
package br.jus.trt3.assinatura.custom;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * PKI de teste em arquivos: raiz e AC intermediária com LCRs (file: URLs), certificados e-CPF finais (bom, vencido,
 * revogado, e um de outra raiz, não confiável) num PKCS#12 com as cadeias; e a ACT (act.pem, act.key, cadeia.pem) para o ServidorTSA.
 */
final class TestPki
{
	/**
	 * Serves both as the store password and as every key entry's password, so callers give this
	 * one value to the PIN callback.
	 */
	static final char[] SENHA = "1234".toCharArray();

	/**
	 * Each CPF is embedded in its certificate's subject CN and in the e-CPF alternative name, and
	 * tests fetch certificates by it.
	 */
	static final String CPF_BOM = "12345678901", CPF_VENCIDO = "22222222222", CPF_REVOGADO = "33333333333", CPF_ESTRANHO = "44444444444";

	/**
	 * One day in milliseconds is 24 × 3600 × 1000 = 86,400,000. The long literal makes 365 * DIA
	 * (31,536,000,000) a long product and keeps it from overflowing int.
	 */
	private static final long DIA = 24L * 3600 * 1000;

	final X509Certificate raiz, intermediaria, bom;

	final Path p12;

	TestPki( Path dir ) throws Exception
	{
		// Creates the folder and any parents, so the constructor also runs on a clean build tree.
		Files.createDirectories( dir );
		KeyPairGenerator gerador = KeyPairGenerator.getInstance( "RSA" );
		gerador.initialize( 2048 );
		// kOutra signs both the untrusted root and the certificate issued under it.
		KeyPair kRaiz = gerador.generateKeyPair(), kInt = gerador.generateKeyPair(), kOutra = gerador.generateKeyPair();
		long agora = System.currentTimeMillis();
		// Every certificate except the expired one is valid from a year ago to a year ahead.
		Date inicio = new Date( agora - 365 * DIA ), fim = new Date( agora + 365 * DIA );
		// These file: URIs name the CRL files written below, and they go into the distribution
		// points of the certificates each CA issues.
		URI lcrRaiz = dir.resolve( "raiz.crl" ).toUri(), lcrInt = dir.resolve( "int.crl" ).toUri();

		// Self-signed, with no issuer certificate and its own key pair. The serials are 1–3 for
		// CAs, 10–13 for end users and 20 for the ACT, all distinct.
		raiz = emite( "CN=AC Raiz de Teste,O=ICP-Brasil,C=BR", kRaiz, null, kRaiz, 1, inicio, fim, null, null );
		// The intermediate points to raiz.crl, which revokes nothing.
		intermediaria = emite( "CN=AC Intermediaria de Teste,O=ICP-Brasil,C=BR", kInt, raiz, kRaiz, 2, inicio, fim, null, lcrRaiz );
		X509Certificate outraRaiz = emite( "CN=AC Raiz Estranha,O=Outra,C=BR", kOutra, null, kOutra, 3, inicio, fim, null, null );

		KeyStore ks = KeyStore.getInstance( "PKCS12" );
		// load(null, null) sets up an empty store, which setKeyEntry needs first.
		ks.load( null, null );
		KeyPair kBom = gerador.generateKeyPair(), kVencido = gerador.generateKeyPair(), kRevogado = gerador.generateKeyPair(), kEstranho = gerador.generateKeyPair();
		bom = emite( "CN=FULANO DE TAL:" + CPF_BOM + ",O=ICP-Brasil,C=BR", kBom, intermediaria, kInt, 10, inicio, fim, CPF_BOM, lcrInt );
		// Kept in a local because its serial, 12, must go into the intermediate's CRL below.
		X509Certificate revogado = emite( "CN=BELTRANO:" + CPF_REVOGADO + ",O=ICP-Brasil,C=BR", kRevogado, intermediaria, kInt, 12, inicio, fim, CPF_REVOGADO, lcrInt );
		// Each entry carries its full chain, from the end entity up to its root.
		ks.setKeyEntry( "bom", kBom.getPrivate(), SENHA, new Certificate[] { bom, intermediaria, raiz } );
		// notAfter is one day before now, so this certificate is already expired while its issuers
		// are still valid.
		ks.setKeyEntry( "vencido", kVencido.getPrivate(), SENHA, new Certificate[] { emite( "CN=CICRANO:" + CPF_VENCIDO + ",O=ICP-Brasil,C=BR",
				kVencido, intermediaria, kInt, 11, inicio, new Date( agora - DIA ), CPF_VENCIDO, lcrInt ), intermediaria, raiz } );
		ks.setKeyEntry( "revogado", kRevogado.getPrivate(), SENHA, new Certificate[] { revogado, intermediaria, raiz } );
		// Chained to outraRaiz, which the tests never trust, and pointing to estranha.crl.
		ks.setKeyEntry( "estranho", kEstranho.getPrivate(), SENHA, new Certificate[] { emite( "CN=ESTRANHO:" + CPF_ESTRANHO + ",O=Outra,C=BR",
				kEstranho, outraRaiz, kOutra, 13, inicio, fim, CPF_ESTRANHO, dir.resolve( "estranha.crl" ).toUri() ), outraRaiz } );
		p12 = dir.resolve( "teste.p12" );
		try( OutputStream out = Files.newOutputStream( p12 ) )
		{
			ks.store( out, SENHA );
		}

		// The CRLs are written once revogado exists, so its serial can be listed; raiz.crl lists
		// none.
		lcr( dir.resolve( "raiz.crl" ), raiz, kRaiz.getPrivate() );
		lcr( dir.resolve( "int.crl" ), intermediaria, kInt.getPrivate(), revogado.getSerialNumber() );

		KeyPair kAct = gerador.generateKeyPair();
		// The timeStamping extended key usage makes emite treat the ACT certificate as a non-CA
		// end entity with no CPF data.
		Files.writeString( dir.resolve( "act.pem" ), pem( "CERTIFICATE", emite( "CN=ACT de Teste,O=ICP-Brasil,C=BR", kAct, intermediaria, kInt, 20, inicio, fim,
				null, lcrInt, KeyPurposeId.id_kp_timeStamping ).getEncoded() ) );
		// The JCA encoding of an RSA private key is PKCS#8 DER, hence the "PRIVATE KEY" label.
		Files.writeString( dir.resolve( "act.key" ), pem( "PRIVATE KEY", kAct.getPrivate().getEncoded() ) );
		// Intermediate first, then root: the chain above the ACT certificate.
		Files.writeString( dir.resolve( "cadeia.pem" ), pem( "CERTIFICATE", intermediaria.getEncoded() ) + pem( "CERTIFICATE", raiz.getEncoded() ) );
	}

	private static String pem( String tipo, byte[] der )
	{
		// The MIME encoder breaks the base64 into 76-character lines, as PEM readers expect.
		return "-----BEGIN " + tipo + "-----\n" + Base64.getMimeEncoder().encodeToString( der ) + "\n-----END " + tipo + "-----\n";
	}

	private static X509Certificate emite( String dn, KeyPair chaves, X509Certificate emissor, KeyPair chavesEmissor, long serie, Date de, Date ate,
			String cpf, URI lcr ) throws Exception
	{
		// Overload with no extended key usage, used for the CAs and the e-CPF certificates.
		return emite( dn, chaves, emissor, chavesEmissor, serie, de, ate, cpf, lcr, null );
	}

	/** Certificado de AC (sem cpf nem uso), de ACT (uso timeStamping) ou e-CPF final, com as extensões que o Trt3Certificado lê. */
	private static X509Certificate emite( String dn, KeyPair chaves, X509Certificate emissor, KeyPair chavesEmissor, long serie, Date de, Date ate,
			String cpf, URI lcr, KeyPurposeId uso ) throws Exception
	{
		// A certificate is a CA exactly when neither a CPF nor a usage is given. That choice sets
		// basicConstraints and key usage below.
		boolean ac = cpf == null && uso == null;
		X500Name sujeito = new X500Name( dn );
		// A self-signed certificate uses its own subject as issuer. Otherwise the issuer name is
		// re-read from the issuer's encoded subject, so the two match byte for byte when a chain
		// is built.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder( emissor == null ? sujeito : X500Name.getInstance( emissor.getSubjectX500Principal().getEncoded() ),
				BigInteger.valueOf( serie ), de, ate, sujeito, chaves.getPublic() );
		JcaX509ExtensionUtils util = new JcaX509ExtensionUtils();
		b.addExtension( Extension.subjectKeyIdentifier, false, util.createSubjectKeyIdentifier( chaves.getPublic() ) );
		// Built from the issuer's public key. For a root, chavesEmissor is the same pair, so this
		// equals its subject key identifier.
		b.addExtension( Extension.authorityKeyIdentifier, false, util.createAuthorityKeyIdentifier( chavesEmissor.getPublic() ) );
		b.addExtension( Extension.basicConstraints, true, new BasicConstraints( ac ) );
		// CAs get keyCertSign and cRLSign; end entities get digitalSignature and nonRepudiation.
		b.addExtension( Extension.keyUsage, true, new KeyUsage( ac ? KeyUsage.keyCertSign | KeyUsage.cRLSign : KeyUsage.digitalSignature | KeyUsage.nonRepudiation ) );
		if( uso != null )
		{
			// Marked critical, so only the ACT certificate is limited to the given purpose.
			b.addExtension( Extension.extendedKeyUsage, true, new ExtendedKeyUsage( uso ) );
		}
		if( lcr != null )
		{
			GeneralNames uri = new GeneralNames( new GeneralName( GeneralName.uniformResourceIdentifier, lcr.toString() ) );
			// One distribution point whose full name is the CRL URI.
			b.addExtension( Extension.cRLDistributionPoints, false,
					new CRLDistPoint( new DistributionPoint[] { new DistributionPoint( new DistributionPointName( uri ), null, null ) } ) );
		}
		if( cpf != null )
		{
			// The service test expects Trt3Certificado to report type A1 for a certificate
			// carrying this policy.
			b.addExtension( Extension.certificatePolicies, false, new CertificatePolicies( new PolicyInformation( new ASN1ObjectIdentifier( "2.16.76.1.2.1.1" ) ) ) );
			// nascimento (ddMMyyyy) + CPF + NIS + RG (15) + órgão expedidor e UF
			byte[] dados = ( "01011980" + cpf + "12345678901" + "000000001234567" + "SSPMG" ).getBytes( StandardCharsets.US_ASCII );
			// The data field is 8 + 11 + 11 + 15 + 5 = 50 ASCII bytes. It is wrapped as an
			// otherName: an OID plus an explicitly tagged [0] octet string.
			GeneralName ecpf = new GeneralName( GeneralName.otherName, new DERSequence(
					new ASN1Encodable[] { new ASN1ObjectIdentifier( "2.16.76.1.3.1" ), new DERTaggedObject( true, 0, new DEROctetString( dados ) ) } ) );
			// título de eleitor (12), zona (3) e seção (4), com o município e a UF em branco
			GeneralName eleitor = new GeneralName( GeneralName.otherName, new DERSequence( new ASN1Encodable[] { new ASN1ObjectIdentifier( "2.16.76.1.3.5" ),
					new DERTaggedObject( true, 0, new DEROctetString( ( "1234567890121234567" + " ".repeat( 22 ) ).getBytes( StandardCharsets.US_ASCII ) ) ) } ) );
			// Both otherNames and an e-mail go into one subject alternative name. The voter field
			// is 19 digits plus 22 spaces, 41 bytes, and the service test expects the blank
			// municipality to read back as null.
			b.addExtension( Extension.subjectAlternativeName, false,
					new GeneralNames( new GeneralName[] { ecpf, eleitor, new GeneralName( GeneralName.rfc822Name, "titular@teste.jus.br" ) } ) );
		}
		// Signed with the issuer's private key; the converter turns the Bouncy Castle holder into
		// a JCA X509Certificate.
		return new JcaX509CertificateConverter().getCertificate( b.build( new JcaContentSignerBuilder( "SHA256withRSA" ).build( chavesEmissor.getPrivate() ) ) );
	}

	private static void lcr( Path arquivo, X509Certificate emissor, PrivateKey chave, BigInteger... revogados ) throws Exception
	{
		long agora = System.currentTimeMillis();
		// thisUpdate is an hour ago and nextUpdate a day ahead, so the CRL is current for tests
		// that run within that day.
		X509v2CRLBuilder b = new JcaX509v2CRLBuilder( emissor, new Date( agora - 3600 * 1000 ) );
		b.setNextUpdate( new Date( agora + DIA ) );
		for( BigInteger serie : revogados )
		{
			// Each revoked serial gets a revocation time of one hour ago and reason keyCompromise.
			// With no serials the CRL lists nothing.
			b.addCRLEntry( serie, new Date( agora - 3600 * 1000 ), CRLReason.keyCompromise );
		}
		b.addExtension( Extension.cRLNumber, false, new CRLNumber( BigInteger.ONE ) );
		// Built from the issuer's certificate, which ties the CRL to that CA's key.
		b.addExtension( Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier( emissor ) );
		// Raw DER of the signed CRL, not PEM.
		Files.write( arquivo, b.build( new JcaContentSignerBuilder( "SHA256withRSA" ).build( chave ) ).getEncoded() );
	}
}
