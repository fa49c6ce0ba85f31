/*
 * Sets up, once for the class, a fresh PKI in target/pki-cades and a ServidorTSA on a free
 * loopback port. It also builds a service that trusts the test root and timestamps through that
 * server, and three signatures made at that point are shared by the tests. Validation checks go
 * through confere, which calls validaAssinatura once without a date and once with one. Other tests
 * read timestamps through CarimboDeTempoHelper and decode the timestamp attribute with Bouncy
 * Castle. One runs a single-connection socket server to exercise the client side of the TCP
 * framing.
 */
package br.jus.trt3.assinatura.custom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.trt3.assinatura.api.AlgoritmoAssinatura;
import br.jus.trt3.assinatura.api.Assinatura;
import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.FormatoAssinatura;
import br.jus.trt3.assinatura.api.Status;
import br.jus.trt3.assinatura.api.keystore.KeyStorePKCS12;
import br.jus.trt3.assinatura.api.protocolizadora.CarimboDeTempoException;
import br.jus.trt3.assinatura.api.protocolizadora.CarimboTempo;
import br.jus.trt3.assinatura.api.util.AssinaturaDigitalUtilException;
import br.jus.trt3.assinatura.api.util.HashUtil;
import br.jus.trt3.assinatura.custom.protocolizadora.CarimboDeTempoHelper;
import br.jus.trt3.assinatura.custom.protocolizadora.Trt3Protocolizadora;
import br.jus.trt3.stubs.Carimbador;
import br.jus.trt3.stubs.ServidorTSA;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Date;
import java.util.List;

import javax.security.auth.callback.PasswordCallback;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A biblioteca como um chamador a usa: valida e analisa assinaturas CAdES, diz o formato de uma assinatura e carimba
 * pela ACT por TCP (o ServidorTSA de stubs/servicos, em loopback, com a ACT da PKI de teste).
 */
class ValidacaoECarimboTest
{
	private static final byte[] DADOS = "documento a assinar".getBytes( StandardCharsets.UTF_8 );

	/**
	 * Kept apart from the service test's target/pki, so each class writes its own PKI files.
	 */
	private static Path dir = Paths.get( "target", "pki-cades" );

	private static TestPki pki;

	/**
	 * Points at the ServidorTSA started in inicia and also serves as the service's
	 * protocolizadora.
	 */
	private static Trt3Protocolizadora act;

	private static Trt3AssinaturaDigitalService service;

	private static ValidadorFormatoCades validador;

	/** Destacada e anexada, sem carimbo, do certificado bom; a destacada carimbada pela ACT. */
	private static byte[] destacada, anexada, carimbada;

	@BeforeAll
	static void inicia() throws Exception
	{
		pki = new TestPki( dir );
		int porta;
		// Port 0 lets the system pick a free loopback port. The socket is closed at once so the
		// server can bind that port.
		try( ServerSocket livre = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() ) )
		{
			porta = livre.getLocalPort();
		}
		Thread tsa = new Thread( () -> {
			try
			{
				// The server gets the port and the folder holding act.pem, act.key and cadeia.pem.
				ServidorTSA.main( new String[] { String.valueOf( porta ), dir.toString() } );
			}
			catch( Exception e )
			{
				// Rethrown unchecked, with the original as cause, since the lambda cannot throw
				// checked exceptions.
				throw new IllegalStateException( e );
			}
		} );
		// Daemon, so the server thread does not keep the JVM alive after the tests.
		tsa.setDaemon( true );
		tsa.start();
		act = new Trt3Protocolizadora( "127.0.0.1", porta );
		// Polls up to 100 times at 100 ms, about 10 seconds, until the server answers. After that
		// the tests go ahead regardless.
		for( int i = 0; i < 100 && !act.isAccessible(); i++ )
		{
			Thread.sleep( 100 );
		}

		service = new Trt3AssinaturaDigitalService();
		( (Trt3GerenciadorCertificadosConfiaveis) service.getGerenciadorCertificadosConfiaveis() ).addCertificado( new Trt3Certificado( pki.raiz ) );
		KeyStorePKCS12 keyStore = new KeyStorePKCS12( pki.p12.toString() );
		keyStore.setPinCallbackHandler( callbacks -> ( (PasswordCallback) callbacks[0] ).setPassword( TestPki.SENHA ) );
		service.setKeystore( keyStore );
		// Besides timestamping, the ACT supplies the service's current date.
		service.setProtocolizadora( act );
		service.inicializa();
		validador = new ValidadorFormatoCades( service );

		// Made once here and reused by several tests.
		destacada = assina( TestPki.CPF_BOM, false, false, DADOS );
		anexada = assina( TestPki.CPF_BOM, true, false, DADOS );
		carimbada = act.carimbaAssinatura( destacada );
	}

	/** SHA-1 (o validador calcula o digest do conteúdo em SHA-1), com LCRs, sem carimbo. */
	private static byte[] assina( String cpf, boolean anexado, boolean hash, byte[] conteudo ) throws Exception
	{
		// The third flag embeds CRLs and the last leaves out the timestamp. The certificate is
		// looked up by CPF on every call.
		return service.assinaConteudo( FormatoAssinatura.CADES( AlgoritmoAssinatura.SHA1_RSA( hash ), anexado, true, false ), conteudo,
				service.getCertificados( cpf ).get( 0 ) ).getAssinatura();
	}

	/** O mesmo status com a data da ACT (sem data de referência) e com a data dada. */
	private static void confere( byte[] conteudo, byte[] assinatura, boolean valida, String descricao ) throws Exception
	{
		// Without a date the service takes the ACT's date; with new Date() it takes the caller's.
		// Both must agree on validity and description, and the description is null for a valid
		// signature.
		for( Status status : new Status[] { validador.validaAssinatura( conteudo, assinatura ), validador.validaAssinatura( conteudo, assinatura, new Date() ) } )
		{
			assertEquals( valida, status.isValido() );
			assertEquals( descricao, status.getDescricao() );
		}
	}

	@Test
	void validaAssinatura() throws Exception
	{
		confere( DADOS, destacada, true, null );
		confere( DADOS, anexada, true, null );
		// Uppercase hex here, while the service test signs lowercase hex.
		byte[] hash = Hex.toHexString( MessageDigest.getInstance( "SHA-1" ).digest( DADOS ) ).toUpperCase().getBytes( StandardCharsets.US_ASCII );
		confere( hash, assina( TestPki.CPF_BOM, false, true, hash ), true, null );
		// The revoked serial is listed in int.crl, so validation fails with this description.
		confere( DADOS, assina( TestPki.CPF_REVOGADO, false, false, DADOS ), false, "Certificado do signatário não é válido na data do referência de tempo." );

		// o certificado bom, com sua cadeia e LCRs, mas a assinatura feita por outra chave
		CMSSignedData boa = new CMSSignedData( destacada );
		CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
		// A fresh RSA key signs, but bom is the declared certificate. The signer identifier
		// therefore names bom while the value does not match bom's public key.
		gerador.addSignerInfoGenerator( new JcaSimpleSignerInfoGeneratorBuilder().build( "SHA1withRSA",
				KeyPairGenerator.getInstance( "RSA" ).generateKeyPair().getPrivate(), pki.bom ) );
		gerador.addCertificates( boa.getCertificates() );
		gerador.addCRLs( boa.getCRLs() );
		confere( DADOS, gerador.generate( new CMSProcessableByteArray( DADOS ), false ).getEncoded(), false,
				"Assinatura não confere com o certificado deste signatário." );

		// conteúdo alterado: o Bouncy Castle recusa o messageDigest com exceção, que chega ao chamador
		byte[] alterado = "documento alterado".getBytes( StandardCharsets.UTF_8 );
		// Throws instead of returning an invalid status.
		assertThrows( AssinaturaDigitalException.class, () -> validador.validaAssinatura( alterado, destacada ) );
	}

	@Test
	void analisaAssinatura() throws Exception
	{
		List< Assinatura > assinaturas = validador.analisaAssinatura( DADOS, carimbada ).getAssinaturas();
		// The timestamped signature has exactly one signer.
		assertEquals( 1, assinaturas.size() );
		Assinatura assinatura = assinaturas.get( 0 );
		assertTrue( assinatura.getStatus().isValido(), assinatura.getStatus().getDescricao() );
		assertEquals( pki.bom, assinatura.getCertificado().getX509Certificate() );
		assertTrue( assinatura.toString().contains( ", com carimbo de " ), assinatura.toString() );
		// o carimbo como a análise o lê do signatário
		CarimboTempo carimbo = CarimboDeTempoHelper.getCarimboFromSignerInformation( new CMSSignedData( carimbada ).getSignerInfos().getSigners().iterator().next() );
		// The name is the CN of the ACT certificate in act.pem.
		assertEquals( "ACT de Teste", carimbo.getCertificado().getNome() );
		// The token time must be within 600,000 ms, ten minutes, of the local clock.
		assertTrue( Math.abs( carimbo.getData().getTime() - System.currentTimeMillis() ) < 600000 );

		// The description of the signature without a timestamp has no timestamp part.
		assertFalse( validador.analisaAssinatura( DADOS, destacada ).getAssinaturas().get( 0 ).toString().contains( ", com carimbo de " ) );

		// um carimbo do SHA-1 da assinatura (serviço proxy, carimbos antigos) continua válido
		byte[] sha1 = new Trt3Protocolizadora( act.getServerName(), act.getServerPort() ) {
			@Override
			protected byte[] getDigestAssinatura( byte[] a ) throws AssinaturaDigitalUtilException
			{
				return HashUtil.getSHA1( a );
			}
		}.carimbaAssinatura( destacada );
		// The validator also accepts a token whose imprint is SHA-1.
		assertTrue( validador.analisaAssinatura( DADOS, sha1 ).getAssinaturas().get( 0 ).getStatus().isValido() );
	}

	/** A resposta da ACT (TimeStampResp) em DER, como o Bouncy Castle a gera, dá o seu carimbo. */
	@Test
	void carimboDaRespostaDaAct() throws Exception
	{
		byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( DADOS );
		TimeStampRequestGenerator pedido = new TimeStampRequestGenerator();
		// certReq makes the response include the ACT certificate, which getCertificado reads the
		// name from.
		pedido.setCertReq( true );
		// Carimbador answers the DER request directly, with no socket; the nonce is 1.
		byte[] resposta = new Carimbador( dir ).responder( pedido.generate( TSPAlgorithms.SHA256, digest, BigInteger.ONE ).getEncoded() );
		// An anonymous subclass reaches getCarimboFromACTResponse. le() is callable because the
		// expression's type is the anonymous class.
		CarimboTempo carimbo = new CarimboDeTempoHelper() {
			CarimboTempo le() throws Exception
			{
				return getCarimboFromACTResponse( resposta );
			}
		}.le();
		// The carimbo's hash is the imprint sent: the SHA-256 of DADOS.
		assertArrayEquals( digest, carimbo.getHash() );
		assertEquals( "ACT de Teste", carimbo.getCertificado().getNome() );
	}

	/** Os outros atributos não assinados do signatário (aqui uma contra-assinatura) ficam na assinatura carimbada. */
	@Test
	void carimboMantemContraAssinatura() throws Exception
	{
		CMSSignedData assinada = new CMSSignedData( destacada );
		SignerInformation signatario = assinada.getSignerInfos().getSigners().iterator().next();
		CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
		gerador.addSignerInfoGenerator( new JcaSimpleSignerInfoGeneratorBuilder().build( "SHA256withRSA",
				KeyPairGenerator.getInstance( "RSA" ).generateKeyPair().getPrivate(), pki.bom ) );
		// A counter-signature over the original signer's value, made by an unrelated key under
		// bom's certificate.
		signatario = SignerInformation.addCounterSigners( signatario, gerador.generateCounterSigners( signatario ) );
		// The new signer replaces the original one in a copy of the CMS.
		byte[] contra = CMSSignedData.replaceSigners( assinada, new SignerInformationStore( signatario ) ).getEncoded();

		signatario = new CMSSignedData( act.carimbaAssinatura( contra ) ).getSignerInfos().getSigners().iterator().next();
		// After timestamping, exactly one counter-signature remains beside the new timestamp token
		// attribute.
		assertEquals( 1, signatario.getCounterSignatures().size() );
		// This OID is the CMS timestamp token attribute, the same one carimbaPelaActPorTcp decodes
		// as a TimeStampToken.
		assertTrue( signatario.getUnsignedAttributes().get( new ASN1ObjectIdentifier( "1.2.840.113549.1.9.16.2.14" ) ) != null );
	}

	/**
	 * Uma ACT por TCP que responde e espera o cliente fechar a conexão, como o protocolo descreve: o carimbo chega sem
	 * esperar o tempo de leitura; uma recusa chega como CarimboDeTempoException com o status.
	 */
	@Test
	void actQueEsperaOClienteFechar() throws Exception
	{
		// Success case: the signer carries the timestamp attribute from the reply.
		assertTrue( new CMSSignedData( actQueEspera( false ).carimbaAssinatura( destacada ) ).getSignerInfos().getSigners().iterator().next()
				.getUnsignedAttributes().get( new ASN1ObjectIdentifier( "1.2.840.113549.1.9.16.2.14" ) ) != null );
		CarimboDeTempoException e = assertThrows( CarimboDeTempoException.class, () -> actQueEspera( true ).carimbaAssinatura( destacada ) );
		// PKIStatus.REJECTION encodes as 2. The message must carry that code together with the
		// server's status text.
		assertTrue( e.getMessage().contains( "código: 2 [fora do ar]" ), e.getMessage() );
	}

	private static Trt3Protocolizadora actQueEspera( boolean recusa ) throws Exception
	{
		Carimbador carimbador = new Carimbador( dir );
		// Backlog 1 on loopback. The try below closes the server after its one connection.
		ServerSocket servidor = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
		Thread t = new Thread( () -> {
			// Accepts a single connection. Because servidor is listed in the try, both sockets
			// close when the thread ends.
			try( servidor; Socket s = servidor.accept() )
			{
				DataInputStream in = new DataInputStream( s.getInputStream() );
				// The 4-byte length counts the type byte that follows, hence one less for the
				// request body. The type byte is read and discarded.
				byte[] pedido = new byte[in.readInt() - 1];
				in.readByte();
				in.readFully( pedido );
				byte[] resposta = recusa ? new TimeStampResponseGenerator( null, TSPAlgorithms.ALLOWED )
						.generateFailResponse( PKIStatus.REJECTION, PKIFailureInfo.systemUnavail, "fora do ar" ).getEncoded() : carimbador.responder( pedido );
				DataOutputStream out = new DataOutputStream( s.getOutputStream() );
				// The reply is framed the same way: its length is the body plus one type byte.
				out.writeInt( resposta.length + 1 );
				// 5 is the message type of a final reply in this TCP framing.
				out.writeByte( 5 );
				out.write( resposta );
				out.flush();
				// Blocks until the client closes the connection (read returns -1) or the socket
				// fails.
				in.read();
			}
			catch( Exception e )
			{
				throw new IllegalStateException( e );
			}
		} );
		t.setDaemon( true );
		t.start();
		Trt3Protocolizadora p = new Trt3Protocolizadora( "127.0.0.1", servidor.getLocalPort() );
		// 3,000 ms bounds how long the client can wait on a server that keeps the connection open.
		p.setReadTimeout( 3000 );
		return p;
	}

	@Test
	void tipoConteudoAssinado() throws Exception
	{
		// Attached CAdES with SHA1withRSA and CRLs, recognised from the bytes alone.
		FormatoAssinatura formato = service.getTipoConteudoAssinado( anexada );
		assertEquals( FormatoAssinatura.Empacotamento.CADES, formato.getEmpacotamento() );
		assertEquals( AlgoritmoAssinatura.Nome.SHA1withRSA, formato.getAlgoritmo().getNome() );
		assertTrue( formato.isAnexado() && formato.isComLCR() && !formato.isComCarimbo() );

		formato = service.getTipoConteudoAssinado( carimbada );
		// The timestamped signature is recognised as detached and carrying a timestamp.
		assertTrue( !formato.isAnexado() && formato.isComCarimbo() );

		formato = service.getTipoConteudoAssinado( DADOS );
		// Plain bytes that are not a CMS come back as RSA with an INDETERMINADO algorithm, not as
		// an exception.
		assertEquals( FormatoAssinatura.Empacotamento.RSA, formato.getEmpacotamento() );
		assertEquals( AlgoritmoAssinatura.Nome.INDETERMINADO, formato.getAlgoritmo().getNome() );
	}

	@Test
	void carimbaPelaActPorTcp() throws Exception
	{
		SignerInformation signatario = new CMSSignedData( carimbada ).getSignerInfos().getSigners().iterator().next();
		// The attribute value is itself a CMS SignedData, which TimeStampToken wraps.
		TimeStampToken token = new TimeStampToken( new CMSSignedData(
				signatario.getUnsignedAttributes().get( new ASN1ObjectIdentifier( "1.2.840.113549.1.9.16.2.14" ) ).getAttrValues().getObjectAt( 0 )
						.toASN1Primitive().getEncoded() ) );
		// The imprint is the SHA-256 of the signer's signature value, not of the content.
		assertArrayEquals( MessageDigest.getInstance( "SHA-256" ).digest( signatario.getSignature() ), token.getTimeStampInfo().getMessageImprintDigest() );
		assertEquals( TSPAlgorithms.SHA256, token.getTimeStampInfo().getMessageImprintAlgOID() );
		assertEquals( "1.3.6.1.4.1.14975.2.1.0", token.getTimeStampInfo().getPolicy().getId() );

		// a ACT carimba com segundos inteiros: a hora dela, não a local
		long antes = System.currentTimeMillis() / 1000 * 1000;
		Date agora = act.getDataAtual().getTime();
		// The ACT time must fall between the truncated start and the current time.
		assertTrue( !agora.before( new Date( antes ) ) && !agora.after( new Date() ), agora.toString() );
		assertEquals( 0, agora.getTime() % 1000 );

		assertTrue( act.isAccessible() );
		// The test expects nothing to listen on loopback port 1, so isAccessible must report false
		// rather than throw.
		assertFalse( new Trt3Protocolizadora( "127.0.0.1", 1 ).isAccessible() );
	}
}
