// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.cadeia;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.AssinaturaDigitalService;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.DefaultCertificado;
import br.jus.trt3.assinatura.api.trust.GerenciadorCertificadosConfiaveis;
import br.jus.trt3.assinatura.api.util.CertificateFactoryUtil;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Monta a cadeia procurando cada emissor pelo DN (e conferindo a assinatura): primeiro entre os certificados conhecidos
 * do keystore do serviço, depois no gerenciador de certificados confiáveis; ou, pedida a fonte SIGNATURE, entre os
 * certificados embutidos na assinatura. A cadeia é montada de novo a cada pedido.
 */
public class DefaultGerenciadorCadeiaCertificados implements GerenciadorCadeiaCertificados
{
	private static final Log log = LogFactory.getLog( DefaultGerenciadorCadeiaCertificados.class );

	/** Limite de elos, contra ciclos. */
	private static final int MAX_ELOS = 10;

	protected AssinaturaDigitalService service;

	@Override
	public void setService( AssinaturaDigitalService service )
	{
		this.service = service;
	}

	@Override
	public CadeiaCertificados getCadeia( Certificado certificado ) throws AssinaturaDigitalException
	{
		List< Certificado > doKeyStore = new ArrayList< Certificado >();
		try
		{
			for( X509Certificate x509 : service.getKeyStore().getCertificadosConhecidos() )
			{
				doKeyStore.add( createCertificado( x509, service ) );
			}
		}
		catch( AssinaturaDigitalException | RuntimeException e )
		{
			log.debug( "Keystore indisponível para montar a cadeia: " + e.getMessage() );
		}

		List< Certificado > cadeia = new ArrayList< Certificado >();
		cadeia.add( certificado );
		FonteCadeiaCertificados fonte = FonteCadeiaCertificados.KEYSTORE;
		Certificado atual = certificado;
		while( !atual.isAutoAssinado() && cadeia.size() < MAX_ELOS )
		{
			Certificado emissor = procuraEmissor( atual, doKeyStore );
			if( emissor == null )
			{
				emissor = emissorConfiavel( atual );
				fonte = emissor != null ? FonteCadeiaCertificados.TRUSTLIST : fonte;
			}
			if( emissor == null || cadeia.contains( emissor ) )
			{
				break;
			}
			cadeia.add( emissor );
			atual = emissor;
		}
		return new DefaultCadeiaCertificados( cadeia, fonte );
	}

	@Override
	public CadeiaCertificados getCadeia( Certificado certificado, FonteCadeiaCertificados fonte, byte[] assinatura ) throws AssinaturaDigitalException
	{
		if( fonte != FonteCadeiaCertificados.SIGNATURE )
		{
			return getCadeia( certificado );
		}
		try
		{
			return new DefaultCadeiaCertificados( getFromAssinatura( certificado, assinatura ), FonteCadeiaCertificados.SIGNATURE );
		}
		catch( FonteIndisponivelException e )
		{
			log.warn( "Cadeia indisponível na assinatura: " + e.getMessage() );
			List< Certificado > soCertificado = new ArrayList< Certificado >();
			soCertificado.add( certificado );
			return new DefaultCadeiaCertificados( soCertificado, FonteCadeiaCertificados.SIGNATURE );
		}
	}

	/** Embrulha cada certificado encontrado; por padrão, na implementação de {@link Certificado} do serviço. */
	protected Certificado createCertificado( Certificate certificate, AssinaturaDigitalService service )
	{
		try
		{
			if( service != null )
			{
				return service.createCertificado( (X509Certificate) certificate );
			}
		}
		catch( AssinaturaDigitalException e )
		{
			log.warn( "Serviço não criou o certificado: " + e.getMessage() );
		}
		DefaultCertificado c = new DefaultCertificado();
		c.setX509Certificate( (X509Certificate) certificate );
		return c;
	}

	/** A cadeia do certificado com os emissores tirados dos certificados embutidos na assinatura CMS. */
	protected List< Certificado > getFromAssinatura( Certificado certificado, byte[] assinatura ) throws FonteIndisponivelException, AssinaturaDigitalException
	{
		if( assinatura == null )
		{
			throw new FonteIndisponivelException( "Conteúdo da assinatura nulo." );
		}
		List< Certificado > naAssinatura = new ArrayList< Certificado >();
		try
		{
			for( X509CertificateHolder holder : new CMSSignedData( assinatura ).getCertificates().getMatches( null ) )
			{
				naAssinatura.add( createCertificado( CertificateFactoryUtil.makeCertificate( holder.getEncoded() ), service ) );
			}
		}
		catch( CMSException | IOException | CertificateException e )
		{
			throw new FonteIndisponivelException( "Certificados da assinatura ilegíveis: " + e.getMessage() );
		}
		List< Certificado > cadeia = new ArrayList< Certificado >();
		cadeia.add( certificado );
		Certificado emissor = procuraEmissor( certificado, naAssinatura );
		while( emissor != null && !cadeia.contains( emissor ) && cadeia.size() < MAX_ELOS )
		{
			cadeia.add( emissor );
			emissor = emissor.isAutoAssinado() ? null : procuraEmissor( emissor, naAssinatura );
		}
		return cadeia;
	}

	private static Certificado procuraEmissor( Certificado certificado, List< Certificado > candidatos )
	{
		for( Certificado candidato : candidatos )
		{
			if( certificado.isAssinadoPor( candidato ) )
			{
				return candidato;
			}
		}
		return null;
	}

	private Certificado emissorConfiavel( Certificado certificado )
	{
		GerenciadorCertificadosConfiaveis gerenciador = service != null ? service.getGerenciadorCertificadosConfiaveis() : null;
		if( gerenciador == null )
		{
			return null;
		}
		try
		{
			Certificado emissor = gerenciador.getCertificadoConfiavelPorDN( certificado.getEmissorDN() );
			return emissor != null && certificado.isAssinadoPor( emissor ) ? emissor : null;
		}
		catch( AssinaturaDigitalException | RuntimeException e )
		{
			log.warn( "Emissor não obtido do gerenciador de certificados confiáveis: " + e.getMessage() );
			return null;
		}
	}
}
