// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.keystore;

import br.jus.trt3.assinatura.api.Certificado;

import java.security.Key;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;

/**
 * Base dos keystores: abre o keystore do JDK no primeiro acesso, com a senha pedida ao CallbackHandler, e o descarta
 * no reset. Qualquer falha (inclusive do CallbackHandler) chega como KeyStoreException com a causa original.
 */
abstract class BaseKeyStore implements KeyStore
{
	protected CallbackHandler pinCallbackHandler;

	private boolean initialized;

	private java.security.KeyStore keyStore;

	private char[] senha;

	protected final Set< X509Certificate > conhecidos = Collections.synchronizedSet( new LinkedHashSet< X509Certificate >() );

	public void setPinCallbackHandler( CallbackHandler pinCallbackHandler )
	{
		this.pinCallbackHandler = pinCallbackHandler;
	}

	/** Prepara o acesso sem pedir senha (por exemplo, escolhe o token). */
	protected void preparar() throws KeyStoreException
	{
	}

	/** Abre o keystore do JDK com a senha dada (null se não for pedida). */
	protected abstract java.security.KeyStore abrir( char[] senha ) throws Exception;

	protected boolean precisaSenha()
	{
		return true;
	}

	/** Texto do pedido de senha. */
	protected abstract String getDescricaoSenha();

	/** Encerra a sessão autenticada, se houver. */
	protected void sair()
	{
	}

	@Override
	public boolean isInitialized()
	{
		return initialized;
	}

	@Override
	public void initialize() throws KeyStoreException
	{
		initialized = true;
	}

	@Override
	public synchronized void reset() throws KeyStoreException
	{
		sair();
		keyStore = null;
		if( senha != null )
		{
			Arrays.fill( senha, ' ' );
			senha = null;
		}
		initialized = false;
	}

	/** Se o keystore já foi aberto (com a senha) e não houve reset. */
	protected synchronized boolean isAberto()
	{
		return keyStore != null;
	}

	protected synchronized java.security.KeyStore obter() throws KeyStoreException
	{
		if( !initialized )
		{
			throw new KeyStoreException( "KeyStore não inicializada." );
		}
		if( keyStore == null )
		{
			preparar();
			try
			{
				char[] s = precisaSenha() ? pedirSenha() : null;
				keyStore = abrir( s );
				senha = s;
			}
			catch( KeyStoreException e )
			{
				throw e;
			}
			catch( Exception e )
			{
				throw new KeyStoreException( "Não foi possível abrir a keystore: " + e.getMessage(), e );
			}
			for( String alias : Collections.list( keyStore.aliases() ) )
			{
				Certificate[] cadeia = keyStore.getCertificateChain( alias );
				for( Certificate c : cadeia != null ? cadeia : new Certificate[] { keyStore.getCertificate( alias ) } )
				{
					if( c instanceof X509Certificate )
					{
						conhecidos.add( (X509Certificate) c );
					}
				}
			}
		}
		return keyStore;
	}

	private char[] pedirSenha() throws Exception
	{
		if( pinCallbackHandler == null )
		{
			throw new KeyStoreException( "Nenhum CallbackHandler definido para pedir a senha." );
		}
		PasswordCallback callback = new PasswordCallback( getDescricaoSenha(), false );
		pinCallbackHandler.handle( new Callback[] { callback } );
		char[] s = callback.getPassword();
		if( s == null )
		{
			throw new KeyStoreException( "Senha não informada." );
		}
		return s;
	}

	@Override
	public List< X509Certificate > listSigningCertificates() throws KeyStoreException
	{
		java.security.KeyStore ks = obter();
		List< X509Certificate > lista = new ArrayList< X509Certificate >();
		for( String alias : Collections.list( ks.aliases() ) )
		{
			Certificate c = ks.getCertificate( alias );
			if( ks.isKeyEntry( alias ) && c instanceof X509Certificate )
			{
				boolean[] usos = ( (X509Certificate) c ).getKeyUsage();
				// digitalSignature ou nonRepudiation
				if( usos == null || usos[0] || usos[1] )
				{
					lista.add( (X509Certificate) c );
				}
			}
		}
		return lista;
	}

	@Override
	public String getAlias( Certificado certificado ) throws KeyStoreException
	{
		java.security.KeyStore ks = obter();
		for( String alias : Collections.list( ks.aliases() ) )
		{
			if( ks.isKeyEntry( alias ) && certificado.getX509Certificate().equals( ks.getCertificate( alias ) ) )
			{
				return alias;
			}
		}
		return null;
	}

	@Override
	public PrivateKey getChavePrivada( String alias ) throws KeyStoreException
	{
		java.security.KeyStore ks = obter();
		try
		{
			Key chave = ks.getKey( alias, senha );
			if( !( chave instanceof PrivateKey ) )
			{
				throw new KeyStoreException( "Não há chave privada no alias " + alias );
			}
			return (PrivateKey) chave;
		}
		catch( KeyStoreException e )
		{
			throw e;
		}
		catch( Exception e )
		{
			throw new KeyStoreException( "Não foi possível obter a chave privada: " + e.getMessage(), e );
		}
	}

	@Override
	public List< X509Certificate > getCertificadosConhecidos()
	{
		synchronized( conhecidos )
		{
			return new ArrayList< X509Certificate >( conhecidos );
		}
	}
}
