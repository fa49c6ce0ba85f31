/*
 * Each test gets a new service that trusts only the test PKI root and opens its PKCS#12 through a
 * PIN callback; the PKI itself is built once for the class. Signing tests go through assina, which
 * follows a caller's order of calls and then parses the result with Bouncy Castle. It checks the
 * embedded certificates and CRLs and verifies the signature against bom. Other tests cover lookup
 * by CPF, the status of the four test identities, how errors propagate and certificate field
 * parsing. They also cover co-signatures, built from two separate signatures and analysed by
 * ValidadorFormatoCades.
 */
package br.jus.trt3.assinatura.custom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.trt3.assinatura.api.AlgoritmoAssinatura;
import br.jus.trt3.assinatura.api.AplicaCarimboDeTempo;
import br.jus.trt3.assinatura.api.Assinatura;
import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.CodigoStatusCertificado;
import br.jus.trt3.assinatura.api.FonteDataReferencia;
import br.jus.trt3.assinatura.api.FormatoAssinatura;
import br.jus.trt3.assinatura.api.TipoServicoAssinatura;
import br.jus.trt3.assinatura.api.keystore.KeyStorePKCS12;
import br.jus.trt3.assinatura.api.lcr.DefaultBaixadorDeLCR;
import br.jus.trt3.assinatura.api.protocolizadora.Protocolizadora;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.callback.PasswordCallback;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** O serviço usado como o AssinaturaServiceFacade do 002 o usa, sobre um PKCS#12 da PKI de teste. */
class Trt3AssinaturaDigitalServiceTest
{
	/**
	 * Static, so the RSA keys and the files in target/pki are generated once for all tests.
	 */
	private static TestPki pki;

	private static final byte[] DADOS = "documento a assinar".getBytes( StandardCharsets.UTF_8 );

	/**
	 * Recreated before every test, so a protocolizadora set or a reset done in one test does not
	 * reach another.
	 */
	private Trt3AssinaturaDigitalService service;

	private KeyStorePKCS12 keyStore;

	@BeforeAll
	static void criaPki() throws Exception
	{
		pki = new TestPki( Paths.get( "target", "pki" ) );
	}

	@BeforeEach
	void configura() throws Exception
	{
		service = new Trt3AssinaturaDigitalService();
		( (Trt3GerenciadorCertificadosConfiaveis) service.getGerenciadorCertificadosConfiaveis() ).addCertificado( new Trt3Certificado( pki.raiz ) );
		keyStore = new KeyStorePKCS12( pki.p12.toString() );
		// Answers the first callback with the store password; one test replaces this handler
		// later.
		keyStore.setPinCallbackHandler( callbacks -> ( (PasswordCallback) callbacks[0] ).setPassword( TestPki.SENHA ) );
		service.setKeystore( keyStore );
		service.inicializa();
	}

	/** Como a fachada: lista pelo CPF e reseta o PKCS#12; assina e reseta depois do lote. */
	private CMSSignedData assina( FormatoAssinatura formato, byte[] conteudo, byte[] conteudoVerificado ) throws Exception
	{
		// The certificate object is taken before the reset and still used for signing after it.
		Certificado certificado = service.getCertificados( TestPki.CPF_BOM ).get( 0 );
		service.inicializa( true );
		byte[] assinatura = service.assinaConteudo( formato, conteudo, certificado ).getAssinatura();
		service.inicializa( true );

		// A detached signature needs its content supplied to be verified. For a hash signature the
		// caller passes the original DADOS here, not the signed hex.
		CMSSignedData cms = conteudoVerificado == null ? new CMSSignedData( assinatura )
				: new CMSSignedData( new CMSProcessableByteArray( conteudoVerificado ), assinatura );
		// Three certificates: bom, the intermediate and the root, from the keystore chain.
		assertEquals( 3, cms.getCertificates().getMatches( null ).size() );
		// With CRLs, two are embedded, one per CA in the chain (raiz.crl and int.crl); without
		// them there are none.
		assertEquals( formato.isComLCR() ? 2 : 0, cms.getCRLs().getMatches( null ).size() );
		SignerInformation signatario = cms.getSignerInfos().getSigners().iterator().next();
		// Verifies the signer's value with bom's public key. This also checks the signed message
		// digest against the content given.
		assertTrue( signatario.verify( new JcaSimpleSignerInfoVerifierBuilder().build( pki.bom ) ) );
		return cms;
	}

	/** Sem LCRs, o serviço passa ao gerador lista nula. */
	@ParameterizedTest
	@ValueSource( booleans = { true, false } )
	void assinaConteudoAnexado( boolean comLCR ) throws Exception
	{
		CMSSignedData cms = assina( FormatoAssinatura.CADES( AlgoritmoAssinatura.SHA256_RSA( false ), true, comLCR, false ), DADOS, null );
		// The returned CMS carries DADOS itself.
		assertArrayEquals( DADOS, (byte[]) cms.getSignedContent().getContent() );
	}

	@Test
	void assinaConteudoDestacado() throws Exception
	{
		CMSSignedData cms = assina( FormatoAssinatura.CADES( AlgoritmoAssinatura.SHA256_RSA( false ), false, true, false ), DADOS, DADOS );
		// Detached, with CRLs, verified against the same DADOS.
		assertTrue( cms.isDetachedSignature() );
	}

	/** O formato do SIGNHASH: hash SHA-1 em hexadecimal, destacado, com LCRs e carimbo se disponível (aqui não há). */
	@Test
	void assinaHashSha1() throws Exception
	{
		// Lowercase hex of the SHA-1 digest as ASCII: 40 characters for 20 bytes. With hash set to
		// true the service signs it as the digest of DADOS, so verification against DADOS in
		// assina passes.
		byte[] hashHex = Hex.toHexString( MessageDigest.getInstance( "SHA-1" ).digest( DADOS ) ).getBytes( StandardCharsets.US_ASCII );
		assina( FormatoAssinatura.CADES( AlgoritmoAssinatura.SHA1_RSA( true ), false, true, true ), hashHex, DADOS );
	}

	@Test
	void encontraCertificadoPeloCpf() throws Exception
	{
		List< Certificado > certificados = service.getCertificados( TestPki.CPF_BOM );
		// Exactly one certificate per CPF in the store. An unknown CPF yields an empty list, not
		// an exception.
		assertEquals( 1, certificados.size() );
		assertEquals( pki.bom, certificados.get( 0 ).getX509Certificate() );
		assertTrue( service.getCertificados( "99999999999" ).isEmpty() );
	}

	@ParameterizedTest
	@CsvSource( { TestPki.CPF_BOM + ",OK", TestPki.CPF_VENCIDO + ",VENCIDO", TestPki.CPF_REVOGADO + ",REVOGADO", TestPki.CPF_ESTRANHO + ",NAO_CONFIAVEL" } )
	void validaCertificado( String cpf, CodigoStatusCertificado esperado ) throws Exception
	{
		Certificado certificado = service.getCertificados( cpf ).get( 0 );
		// Validation draws on the chain, the CRL files and the trusted root. The expired, revoked
		// and foreign identities each fail on a different one of these.
		assertEquals( esperado, service.validaCertificado( certificado ).getCodigoStatus() );
	}

	@Test
	void pinRecusadoFicaNaRaizDaCausa() throws Exception
	{
		Certificado certificado = service.getCertificados( TestPki.CPF_BOM ).get( 0 );
		// Reset before the handler is swapped, so that signing has to call the PIN handler again.
		service.inicializa( true );
		RuntimeException recusa = new IllegalStateException( "PIN cancelado" );
		keyStore.setPinCallbackHandler( callbacks -> {
			throw recusa;
		} );
		AssinaturaDigitalException e = assertThrows( AssinaturaDigitalException.class, () -> service.assinaConteudo(
				FormatoAssinatura.CADES( AlgoritmoAssinatura.SHA256_RSA( false ), true, true, false ), DADOS, certificado ) );
		// Walks the cause chain to its end. assertSame then requires the very exception the
		// handler threw, however many layers wrap it.
		Throwable raiz = e;
		while( raiz.getCause() != null )
		{
			raiz = raiz.getCause();
		}
		assertSame( recusa, raiz );
	}

	/** Uma ACT que só dá a hora. */
	private static Protocolizadora relogio( Calendar agora )
	{
		// Its carimbaAssinatura throws, so a test that uses it fails if the service tries to
		// timestamp.
		return new Protocolizadora()
		{
			@Override
			public Calendar getDataAtual()
			{
				return agora;
			}

			@Override
			public byte[] carimbaAssinatura( byte[] assinatura )
			{
				throw new UnsupportedOperationException();
			}
		};
	}

	@Test
	void protocolizadoraAntesDoBaixadorDeLCR() throws Exception
	{
		// The service type always applies a timestamp and takes the reference date on a
		// best-effort basis.
		Trt3AssinaturaDigitalService porTipo = new Trt3AssinaturaDigitalService( new TipoServicoAssinatura( AplicaCarimboDeTempo.SEMPRE, FonteDataReferencia.MELHOR_ESFORCO ) );
		Protocolizadora act = relogio( Calendar.getInstance() );
		porTipo.setProtocolizadora( act );
		porTipo.setBaixadorDeLCR( new DefaultBaixadorDeLCR() );
		// Setting the CRL downloader after the ACT must leave the same ACT instance in place.
		assertSame( act, porTipo.getProtocolizadora() );
	}

	/** O tipo vem da política do certificado; a AC de teste não tem política. */
	@Test
	void tipoDoCertificado()
	{
		// bom carries the policy OID; the intermediate has no policies extension.
		assertEquals( "A1", new Trt3Certificado( pki.bom ).getTipo() );
		assertEquals( "TIPO_DESCONHECIDO", new Trt3Certificado( pki.intermediaria ).getTipo() );
	}

	/** O título de eleitor com o município e a UF em branco. */
	@Test
	void tituloDeEleitorSemMunicipio()
	{
		Trt3Certificado certificado = new Trt3Certificado( pki.bom );
		// These are the first 12 of the 19 digits in the voter field; the trailing spaces make the
		// municipality come back null.
		assertEquals( "123456789012", certificado.getNumeroTituloEleitor() );
		assertNull( certificado.getMunicipioEleitoral() );
	}

	/** Uma chave que não serve ao algoritmo: o gerador lança a exceção em vez de devolver assinatura nula. */
	@Test
	void falhaDoGeradorCadesChegaAoChamador() throws Exception
	{
		Certificado certificado = service.getCertificados( TestPki.CPF_BOM ).get( 0 );
		// An EC key cannot produce a SHA256withRSA signature.
		PrivateKey chaveEc = KeyPairGenerator.getInstance( "EC" ).generateKeyPair().getPrivate();
		// The generator is called directly with the bom chain and the EC key, bypassing the
		// keystore.
		Trt3GeradorCades gerador = new Trt3GeradorCades( service, FormatoAssinatura.CADES( AlgoritmoAssinatura.SHA256_RSA( false ), true, false, false ) );
		assertThrows( AssinaturaDigitalException.class,
				() -> gerador.geraAssinatura( certificado, chaveEc, service.getGerenciadorCadeiaCertificados().getCadeia( certificado ), null, DADOS ) );
	}

	/** Assinatura destacada em SHA-1 (a do validador), com LCRs e sem carimbo. */
	private byte[] assinaDestacada( String cpf ) throws Exception
	{
		return service.assinaConteudo( FormatoAssinatura.CADES( AlgoritmoAssinatura.SHA1_RSA( false ), false, true, false ), DADOS,
				service.getCertificados( cpf ).get( 0 ) ).getAssinatura();
	}

	/** Co-assinatura: os signatários das assinaturas num só CMS, com os certificados de todas e as LCRs da primeira. */
	private List< Assinatura > analisaCoassinatura( byte[]... assinaturas ) throws Exception
	{
		// A single generator collects the existing SignerInfos unchanged; no new signing key is
		// added.
		CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
		// The intermediate and root appear in both signatures. The ordered set keeps one copy of
		// each, with the first signature's certificates first.
		Set< X509CertificateHolder > certificados = new LinkedHashSet< X509CertificateHolder >();
		for( byte[] assinatura : assinaturas )
		{
			CMSSignedData cms = new CMSSignedData( assinatura );
			gerador.addSigners( cms.getSignerInfos() );
			certificados.addAll( cms.getCertificates().getMatches( null ) );
		}
		gerador.addCertificates( new CollectionStore< X509CertificateHolder >( certificados ) );
		// Both signers sit under the same intermediate, so the first signature's two CRLs also
		// cover the second.
		gerador.addCRLs( new CMSSignedData( assinaturas[0] ).getCRLs() );
		// false keeps the content out, so the result is detached like its parts.
		byte[] coassinatura = gerador.generate( new CMSProcessableByteArray( DADOS ), false ).getEncoded();
		// The null reference date leaves the validator to pick a date for each signer.
		return new ValidadorFormatoCades( service ).analisaAssinatura( DADOS, coassinatura, null ).getAssinaturas();
	}

	/** Cada signatário da co-assinatura com o próprio certificado e a própria cadeia. */
	@Test
	void coassinaturaComCertificadoDeCadaSignatario() throws Exception
	{
		X509Certificate revogado = service.getCertificados( TestPki.CPF_REVOGADO ).get( 0 ).getX509Certificate();
		Map< X509Certificate, Boolean > valida = new HashMap< X509Certificate, Boolean >();
		for( Assinatura assinatura : analisaCoassinatura( assinaDestacada( TestPki.CPF_BOM ), assinaDestacada( TestPki.CPF_REVOGADO ) ) )
		{
			// Keyed by certificate, so the check does not depend on signer order.
			valida.put( assinatura.getCertificado().getX509Certificate(), assinatura.getStatus().isValido() );
		}
		// Each signer must be judged with its own certificate: bom valid and the revoked one
		// invalid.
		assertEquals( Map.of( pki.bom, true, revogado, false ), valida );
	}

	/** Sem data de referência, cada signatário é validado na sua data de assinatura, não na do anterior. */
	@Test
	void coassinaturaNaDataDeCadaSignatario() throws Exception
	{
		// Signed while no protocolizadora is set.
		byte[] agora = assinaDestacada( TestPki.CPF_BOM );
		Calendar antes = Calendar.getInstance();
		antes.add( Calendar.MINUTE, -30 );
		// From here on the service's clock runs 30 minutes behind, so the second signature's date
		// differs from the first's.
		service.setProtocolizadora( relogio( antes ) );
		for( Assinatura assinatura : analisaCoassinatura( agora, assinaDestacada( TestPki.CPF_BOM ) ) )
		{
			assertTrue( assinatura.getStatus().isValido(), assinatura.getStatus().getDescricao() );
			// The backreference requires the printed reference date to equal that signer's printed
			// signing date.
			assertTrue( assinatura.toString().matches( ".* em (.+) \\(referência \\1\\).*" ), assinatura.toString() );
		}
	}
}
