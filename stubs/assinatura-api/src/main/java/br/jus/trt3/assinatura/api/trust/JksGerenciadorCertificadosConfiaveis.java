// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.trust;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.AssinaturaDigitalService;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.DefaultCertificado;
import br.jus.trt3.assinatura.api.cadeia.CadeiaCertificados;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleReader;
import java.lang.module.ResolvedModule;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Certificados confiáveis lidos de um keystore JKS no classpath (o recurso e a senha dados). Uma cadeia é confiável se
 * algum de seus certificados estiver na lista.
 */
public class JksGerenciadorCertificadosConfiaveis implements GerenciadorCertificadosConfiaveis
{
	protected List< Certificado > trustlist = new ArrayList< Certificado >();

	protected ReadWriteLock trustlistLock = new ReentrantReadWriteLock();

	protected AssinaturaDigitalService service;

	private String resourceName;

	private String resourcePassword;

	public void setResourceName( String resourceName )
	{
		this.resourceName = resourceName;
	}

	public void setResourcePassword( String resourcePassword )
	{
		this.resourcePassword = resourcePassword;
	}

	@Override
	public void setService( AssinaturaDigitalService service )
	{
		this.service = service;
	}

	/** (Re)carrega a lista a partir do recurso JKS. */
	@Override
	public void initialize() throws AssinaturaDigitalException
	{
		List< Certificado > lidos = new ArrayList< Certificado >();
		try( InputStream in = abrirRecurso() )
		{
			KeyStore jks = KeyStore.getInstance( "JKS" );
			jks.load( in, resourcePassword != null ? resourcePassword.toCharArray() : null );
			for( String alias : Collections.list( jks.aliases() ) )
			{
				Certificate c = jks.getCertificate( alias );
				if( c != null )
				{
					lidos.add( createCertificado( c ) );
				}
			}
		}
		catch( AssinaturaDigitalException e )
		{
			throw e;
		}
		catch( Exception e )
		{
			throw new AssinaturaDigitalException( "Erro ao carregar os certificados confiáveis de " + resourceName + ": " + e.getMessage(), e );
		}
		trustlistLock.writeLock().lock();
		try
		{
			trustlist.clear();
			trustlist.addAll( lidos );
		}
		finally
		{
			trustlistLock.writeLock().unlock();
		}
	}

	/**
	 * O recurso pelo classpath; sendo a classe concreta de um módulo nomeado (onde o recurso fica encapsulado), lido
	 * direto do conteúdo desse módulo.
	 */
	private InputStream abrirRecurso() throws IOException, AssinaturaDigitalException
	{
		InputStream in = getClass().getResourceAsStream( resourceName );
		Module modulo = getClass().getModule();
		if( in == null && modulo.isNamed() && modulo.getLayer() != null )
		{
			Optional< ResolvedModule > resolvido = modulo.getLayer().configuration().findModule( modulo.getName() );
			if( resolvido.isPresent() )
			{
				try( ModuleReader leitor = resolvido.get().reference().open() )
				{
					Optional< InputStream > conteudo = leitor.open( resourceName.startsWith( "/" ) ? resourceName.substring( 1 ) : resourceName );
					if( conteudo.isPresent() )
					{
						try( InputStream c = conteudo.get() )
						{
							in = new ByteArrayInputStream( c.readAllBytes() );
						}
					}
				}
			}
		}
		if( in == null )
		{
			throw new AssinaturaDigitalException( "Recurso de certificados confiáveis não encontrado: " + resourceName );
		}
		return in;
	}

	/** Embrulha cada certificado lido do recurso. */
	protected Certificado createCertificado( Certificate certificate )
	{
		DefaultCertificado c = new DefaultCertificado();
		c.setX509Certificate( (X509Certificate) certificate );
		return c;
	}

	@Override
	public boolean isCadeiaConfiavel( CadeiaCertificados cadeia ) throws AssinaturaDigitalException
	{
		trustlistLock.readLock().lock();
		try
		{
			for( Certificado c : cadeia.getCertificados() )
			{
				if( trustlist.contains( c ) )
				{
					return true;
				}
			}
			return false;
		}
		finally
		{
			trustlistLock.readLock().unlock();
		}
	}

	@Override
	public Certificado getCertificadoConfiavelPorDN( String dn ) throws AssinaturaDigitalException
	{
		trustlistLock.readLock().lock();
		try
		{
			for( Certificado c : trustlist )
			{
				if( c.getSubjectDN().equals( dn ) )
				{
					return c;
				}
			}
			return null;
		}
		finally
		{
			trustlistLock.readLock().unlock();
		}
	}
}
