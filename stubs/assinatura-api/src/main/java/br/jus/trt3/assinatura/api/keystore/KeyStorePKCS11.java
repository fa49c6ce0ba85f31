// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.keystore;

import br.jus.trt3.assinatura.api.keystore.pkcs11.DriverPKCS11;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.AuthProvider;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Keystore de token PKCS#11 pelo provider SunPKCS11 do JDK. Usa o primeiro driver presente (os do usuário antes dos
 * conhecidos do sistema) que tenha um token; o PIN vem do CallbackHandler no primeiro acesso à chave privada, e o reset
 * faz logout. A lista de certificados não pede PIN: eles são objetos públicos do token, lidos sem login pelo wrapper
 * PKCS#11 do JDK (o jar executável o exporta no manifesto: Add-Exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper).
 */
public class KeyStorePKCS11 extends BaseKeyStore
{
	private static final Log log = LogFactory.getLog( KeyStorePKCS11.class );

	/** Caminhos comuns de drivers de tokens e cartões, por sistema operacional. */
	private static final String[] DRIVERS_WINDOWS = { "C:\\Windows\\System32\\eTPKCS11.dll", "C:\\Windows\\System32\\aetpkss1.dll",
			"C:\\Windows\\System32\\ngp11v211.dll", "C:\\Windows\\System32\\WDPKCS.dll", "C:\\Windows\\System32\\gclib.dll",
			"C:\\Windows\\System32\\asepkcs.dll", "C:\\Windows\\System32\\opensc-pkcs11.dll" };

	private static final String[] DRIVERS_MAC = { "/usr/local/lib/libeTPkcs11.dylib", "/usr/local/lib/libaetpkss.dylib",
			"/usr/local/lib/libwdpkcs.dylib", "/Library/OpenSC/lib/opensc-pkcs11.so" };

	private static final String[] DRIVERS_LINUX = { "/usr/lib/libeToken.so", "/usr/lib/libeTPkcs11.so", "/usr/lib/libaetpkss.so",
			"/usr/lib/libaetpkss.so.3", "/usr/lib/libgclib.so", "/usr/lib/libASEP11.so", "/usr/lib/watchdata/ICP/lib/libwdpkcs_icp.so",
			"/usr/lib/libwdpkcs_icp.so", "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so", "/usr/lib/opensc-pkcs11.so" };

	/** Um provider SunPKCS11 por driver, configurado uma vez por processo. */
	private static final Map< String, Provider > PROVIDERS = new HashMap< String, Provider >();

	private List< DriverPKCS11 > driversPersonalizados = new ArrayList< DriverPKCS11 >();

	private Provider provider;

	/** Driver do provider escolhido em preparar(). */
	private String caminhoDriver;

	/** Não carrega driver nem acessa token. */
	public KeyStorePKCS11() throws PKCS11KeyStoreException
	{
	}

	/** Drivers conhecidos deste sistema operacional, presentes ou não. */
	public List< DriverPKCS11 > getDrivers()
	{
		String os = System.getProperty( "os.name", "" ).toLowerCase( Locale.ROOT );
		String[] caminhos = os.contains( "win" ) ? DRIVERS_WINDOWS : os.contains( "mac" ) ? DRIVERS_MAC : DRIVERS_LINUX;
		List< DriverPKCS11 > drivers = new ArrayList< DriverPKCS11 >();
		for( String caminho : caminhos )
		{
			drivers.add( new DriverPKCS11( caminho ) );
		}
		return drivers;
	}

	public List< DriverPKCS11 > getDriversPersonalizados()
	{
		return driversPersonalizados;
	}

	public void setDriversPersonalizados( List< String > caminhos ) throws PKCS11KeyStoreException
	{
		List< DriverPKCS11 > drivers = new ArrayList< DriverPKCS11 >();
		if( caminhos != null )
		{
			for( String caminho : caminhos )
			{
				if( caminho != null && !caminho.trim().isEmpty() )
				{
					drivers.add( new DriverPKCS11( caminho ) );
				}
			}
		}
		this.driversPersonalizados = drivers;
	}

	/** Verdadeiro se o arquivo é uma biblioteca PKCS#11 que o SunPKCS11 consegue carregar. */
	public boolean validarDriver( String caminho )
	{
		if( caminho == null || !new File( caminho ).isFile() )
		{
			return false;
		}
		try
		{
			provider( caminho );
			return true;
		}
		catch( RuntimeException e )
		{
			// Carregou e inicializou, mas não há slot: ainda é uma biblioteca PKCS#11.
			for( Throwable t = e; t != null; t = t.getCause() )
			{
				if( String.valueOf( t.getMessage() ).contains( "slotListIndex" ) )
				{
					return true;
				}
			}
			log.debug( "Driver PKCS#11 inválido: " + caminho + ": " + e );
			return false;
		}
	}

	@Override
	protected void preparar() throws KeyStoreException
	{
		List< DriverPKCS11 > drivers = new ArrayList< DriverPKCS11 >( driversPersonalizados );
		drivers.addAll( getDrivers() );
		for( DriverPKCS11 driver : drivers )
		{
			if( driver.isPresent() )
			{
				try
				{
					Provider p = provider( driver.getPath() );
					// Sem token presente o provider não oferece keystore.
					java.security.KeyStore.getInstance( "PKCS11", p );
					provider = p;
					caminhoDriver = driver.getPath();
					return;
				}
				catch( KeyStoreException | RuntimeException e )
				{
					log.debug( "Sem token no driver " + driver.getPath() + ": " + e );
				}
			}
		}
		throw new KeyStoreException( "Nenhum token encontrado nos drivers PKCS#11: " + drivers );
	}

	/**
	 * Sem o token aberto, lista sem login os certificados de usuário (não de AC) próprios para assinatura, como os lê o
	 * keystore; com ele aberto, ou sem o wrapper acessível, lista pelo keystore (o que pede o PIN).
	 */
	@Override
	public List< X509Certificate > listSigningCertificates() throws KeyStoreException
	{
		if( isInitialized() && !isAberto() )
		{
			preparar();
			List< X509Certificate > publicos = certificadosPublicos();
			if( publicos != null )
			{
				return publicos;
			}
		}
		return super.listSigningCertificates();
	}

	/** Certificados do token (slot de índice 0, como o SunPKCS11) lidos numa sessão sem login; null se falhar. */
	private List< X509Certificate > certificadosPublicos()
	{
		try
		{
			PKCS11 p11 = PKCS11.getInstance( caminhoDriver, "C_GetFunctionList", null, false );
			long sessao = p11.C_OpenSession( p11.C_GetSlotList( false )[0], PKCS11Constants.CKF_SERIAL_SESSION, null, null );
			try
			{
				p11.C_FindObjectsInit( sessao, new CK_ATTRIBUTE[] { new CK_ATTRIBUTE( PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE ) } );
				long[] objetos = p11.C_FindObjects( sessao, 1000 );
				p11.C_FindObjectsFinal( sessao );
				List< X509Certificate > lista = new ArrayList< X509Certificate >();
				for( long objeto : objetos )
				{
					CK_ATTRIBUTE[] valor = { new CK_ATTRIBUTE( PKCS11Constants.CKA_VALUE ) };
					p11.C_GetAttributeValue( sessao, objeto, valor );
					X509Certificate c = (X509Certificate) CertificateFactory.getInstance( "X.509" )
							.generateCertificate( new ByteArrayInputStream( valor[0].getByteArray() ) );
					conhecidos.add( c );
					boolean[] usos = c.getKeyUsage();
					if( c.getBasicConstraints() < 0 && ( usos == null || usos[0] || usos[1] ) )
					{
						lista.add( c );
					}
				}
				return lista;
			}
			finally
			{
				p11.C_CloseSession( sessao );
			}
		}
		catch( Exception | LinkageError e )
		{
			log.debug( "Certificados do token não lidos sem login: " + e );
			return null;
		}
	}

	@Override
	protected java.security.KeyStore abrir( char[] pin ) throws Exception
	{
		java.security.KeyStore ks = java.security.KeyStore.getInstance( "PKCS11", provider );
		ks.load( null, pin );
		return ks;
	}

	@Override
	protected String getDescricaoSenha()
	{
		return "PIN do token";
	}

	@Override
	protected void sair()
	{
		if( provider instanceof AuthProvider )
		{
			try
			{
				( (AuthProvider) provider ).logout();
			}
			catch( LoginException e )
			{
				log.warn( "Erro no logout do token: " + e.getMessage() );
			}
		}
	}

	private static synchronized Provider provider( String caminho )
	{
		Provider p = PROVIDERS.get( caminho );
		if( p == null )
		{
			Provider sunPkcs11 = Security.getProvider( "SunPKCS11" );
			if( sunPkcs11 == null )
			{
				throw new ProviderException( "Provider SunPKCS11 indisponível neste JDK." );
			}
			String biblioteca = caminho.contains( " " ) ? "\"" + caminho.replace( "\\", "\\\\" ) + "\"" : caminho;
			p = sunPkcs11.configure( "--name=TRT3-" + Integer.toHexString( caminho.hashCode() ) + "\nlibrary=" + biblioteca + "\n" );
			// Registrado para que Signature.getInstance ache o provider das chaves do token.
			Security.addProvider( p );
			PROVIDERS.put( caminho, p );
		}
		return p;
	}
}
