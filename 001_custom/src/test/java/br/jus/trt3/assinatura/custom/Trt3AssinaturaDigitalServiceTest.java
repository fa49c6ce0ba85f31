package br.jus.trt3.assinatura.custom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.jus.trt3.assinatura.api.AlgoritmoAssinatura;
import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.CodigoStatusCertificado;
import br.jus.trt3.assinatura.api.FormatoAssinatura;
import br.jus.trt3.assinatura.api.keystore.KeyStorePKCS12;

import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;

import javax.security.auth.callback.PasswordCallback;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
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
	private static TestPki pki;

	private static final byte[] DADOS = "documento a assinar".getBytes( StandardCharsets.UTF_8 );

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
		keyStore.setPinCallbackHandler( callbacks -> ( (PasswordCallback) callbacks[0] ).setPassword( TestPki.SENHA ) );
		service.setKeystore( keyStore );
		service.inicializa();
	}

	/** Como a fachada: lista pelo CPF e reseta o PKCS#12; assina e reseta depois do lote. */
	private CMSSignedData assina( FormatoAssinatura formato, byte[] conteudo, byte[] conteudoVerificado ) throws Exception
	{
		Certificado certificado = service.getCertificados( TestPki.CPF_BOM ).get( 0 );
		service.inicializa( true );
		byte[] assinatura = service.assinaConteudo( formato, conteudo, certificado ).getAssinatura();
		service.inicializa( true );

		CMSSignedData cms = conteudoVerificado == null ? new CMSSignedData( assinatura )
				: new CMSSignedData( new CMSProcessableByteArray( conteudoVerificado ), assinatura );
		assertEquals( 3, cms.getCertificates().getMatches( null ).size() );
		assertEquals( formato.isComLCR() ? 2 : 0, cms.getCRLs().getMatches( null ).size() );
		SignerInformation signatario = cms.getSignerInfos().getSigners().iterator().next();
		assertTrue( signatario.verify( new JcaSimpleSignerInfoVerifierBuilder().build( pki.bom ) ) );
		return cms;
	}

	/** Sem LCRs, o serviço passa ao gerador lista nula. */
	@ParameterizedTest
	@ValueSource( booleans = { true, false } )
	void assinaConteudoAnexado( boolean comLCR ) throws Exception
	{
		CMSSignedData cms = assina( FormatoAssinatura.CADES( AlgoritmoAssinatura.SHA256_RSA( false ), true, comLCR, false ), DADOS, null );
		assertArrayEquals( DADOS, (byte[]) cms.getSignedContent().getContent() );
	}

	@Test
	void assinaConteudoDestacado() throws Exception
	{
		CMSSignedData cms = assina( FormatoAssinatura.CADES( AlgoritmoAssinatura.SHA256_RSA( false ), false, true, false ), DADOS, DADOS );
		assertTrue( cms.isDetachedSignature() );
	}

	/** O formato do SIGNHASH: hash SHA-1 em hexadecimal, destacado, com LCRs e carimbo se disponível (aqui não há). */
	@Test
	void assinaHashSha1() throws Exception
	{
		byte[] hashHex = Hex.toHexString( MessageDigest.getInstance( "SHA-1" ).digest( DADOS ) ).getBytes( StandardCharsets.US_ASCII );
		assina( FormatoAssinatura.CADES( AlgoritmoAssinatura.SHA1_RSA( true ), false, true, true ), hashHex, DADOS );
	}

	@Test
	void encontraCertificadoPeloCpf() throws Exception
	{
		List< Certificado > certificados = service.getCertificados( TestPki.CPF_BOM );
		assertEquals( 1, certificados.size() );
		assertEquals( pki.bom, certificados.get( 0 ).getX509Certificate() );
		assertTrue( service.getCertificados( "99999999999" ).isEmpty() );
	}

	@ParameterizedTest
	@CsvSource( { TestPki.CPF_BOM + ",OK", TestPki.CPF_VENCIDO + ",VENCIDO", TestPki.CPF_REVOGADO + ",REVOGADO", TestPki.CPF_ESTRANHO + ",NAO_CONFIAVEL" } )
	void validaCertificado( String cpf, CodigoStatusCertificado esperado ) throws Exception
	{
		Certificado certificado = service.getCertificados( cpf ).get( 0 );
		assertEquals( esperado, service.validaCertificado( certificado ).getCodigoStatus() );
	}

	@Test
	void pinRecusadoFicaNaRaizDaCausa() throws Exception
	{
		Certificado certificado = service.getCertificados( TestPki.CPF_BOM ).get( 0 );
		service.inicializa( true );
		RuntimeException recusa = new IllegalStateException( "PIN cancelado" );
		keyStore.setPinCallbackHandler( callbacks -> {
			throw recusa;
		} );
		AssinaturaDigitalException e = assertThrows( AssinaturaDigitalException.class, () -> service.assinaConteudo(
				FormatoAssinatura.CADES( AlgoritmoAssinatura.SHA256_RSA( false ), true, true, false ), DADOS, certificado ) );
		Throwable raiz = e;
		while( raiz.getCause() != null )
		{
			raiz = raiz.getCause();
		}
		assertSame( recusa, raiz );
	}
}
