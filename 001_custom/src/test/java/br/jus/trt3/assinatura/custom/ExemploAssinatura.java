package br.jus.trt3.assinatura.custom;

import br.jus.trt3.assinatura.api.AlgoritmoAssinatura;
import br.jus.trt3.assinatura.api.Assinatura;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.FormatoAssinatura;
import br.jus.trt3.assinatura.api.Status;
import br.jus.trt3.assinatura.api.keystore.KeyStorePKCS12;
import br.jus.trt3.assinatura.api.util.LCRUtil;
import br.jus.trt3.assinatura.custom.protocolizadora.Trt3Protocolizadora;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.security.auth.callback.PasswordCallback;

/**
 * Exemplo de uso da biblioteca: assina um arquivo com o PKCS#12 da PKI de teste (stubs/pki/gerar-pki.sh), carimba a
 * assinatura na ACT por TCP (ServidorTSA), valida o resultado e diz o seu formato. Grava a assinatura em
 * &lt;arquivo&gt;.p7s.
 * <p>
 * Uso: ExemploAssinatura &lt;pasta da PKI&gt; &lt;arquivo&gt; &lt;host da ACT&gt; &lt;porta da ACT&gt; [senha do .p12, padrão 123456]
 */
public class ExemploAssinatura
{
	public static void main( String[] args ) throws Exception
	{
		Path pki = Path.of( args[0] );
		byte[] conteudo = Files.readAllBytes( Path.of( args[1] ) );
		char[] senha = ( args.length > 4 ? args[4] : "123456" ).toCharArray();
		Trt3Protocolizadora act = new Trt3Protocolizadora( args[2], Integer.parseInt( args[3] ) );

		// o serviço: confia na raiz da PKI de teste, usa o usuario.p12 e a ACT para a data atual
		Trt3AssinaturaDigitalService service = new Trt3AssinaturaDigitalService();
		try( InputStream in = Files.newInputStream( pki.resolve( "ac-raiz.pem" ) ) )
		{
			X509Certificate raiz = (X509Certificate) CertificateFactory.getInstance( "X.509" ).generateCertificate( in );
			( (Trt3GerenciadorCertificadosConfiaveis) service.getGerenciadorCertificadosConfiaveis() ).addCertificado( new Trt3Certificado( raiz ) );
		}
		KeyStorePKCS12 keyStore = new KeyStorePKCS12( pki.resolve( "usuario.p12" ).toString() );
		keyStore.setPinCallbackHandler( callbacks -> ( (PasswordCallback) callbacks[0] ).setPassword( senha ) );
		service.setKeystore( keyStore );
		service.setProtocolizadora( act );
		service.inicializa();
		Certificado certificado = service.getCertificados().get( 0 );

		// as LCRs da PKI de teste vão para o cache: a de cada ponto de distribuição é o arquivo de mesmo nome na pasta
		for( Certificado c : service.getGerenciadorCadeiaCertificados().getCadeia( certificado ).getCertificados() )
		{
			for( String ponto : c.getPontosDeDistribuicaoLCR() )
			{
				byte[] der = Files.readAllBytes( pki.resolve( ponto.substring( ponto.lastIndexOf( '/' ) + 1 ) ) );
				service.getCacheCrl().putLCR( new URL( ponto ), Trt3LCRFactory.getInstance().buildLCR( LCRUtil.makeX509CRL( der ) ) );
			}
		}

		byte[] assinatura = service.assinaConteudo( FormatoAssinatura.CADES( AlgoritmoAssinatura.SHA1_RSA( false ), false, true, false ), conteudo,
				certificado ).getAssinatura();
		System.out.println( "1. assinatura de " + certificado.getNome() + ": " + assinatura.length + " bytes" );

		byte[] carimbada = act.carimbaAssinatura( assinatura );
		Files.write( Path.of( args[1] + ".p7s" ), carimbada );
		System.out.println( "2. carimbada por " + act + ": " + carimbada.length + " bytes, gravada em " + args[1] + ".p7s" );

		ValidadorFormatoCades validador = new ValidadorFormatoCades( service );
		Status status = validador.validaAssinatura( conteudo, carimbada );
		System.out.println( "3. validaAssinatura: " + ( status.isValido() ? "válida" : "inválida: " + status.getDescricao() ) );
		for( Assinatura analisada : validador.analisaAssinatura( conteudo, carimbada ).getAssinaturas() )
		{
			System.out.println( "   analisaAssinatura: " + analisada );
		}

		System.out.println( "4. getTipoConteudoAssinado: " + service.getTipoConteudoAssinado( carimbada ) );
	}
}
