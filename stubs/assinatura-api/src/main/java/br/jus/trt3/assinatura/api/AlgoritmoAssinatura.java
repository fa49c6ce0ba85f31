// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Algoritmo de assinatura e o modo: assinar o conteúdo ou um hash já calculado (em hexadecimal).
 */
public class AlgoritmoAssinatura implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Nome JCA da assinatura (toString) e nome do digest (getDigestName). */
	public enum Nome
	{
		MD5withRSA( "MD5" ),
		SHA1withRSA( "SHA-1" ),
		SHA256withRSA( "SHA-256" ),
		SHA512withRSA( "SHA-512" ),
		INDETERMINADO( null );

		private final String digestName;

		Nome( String digestName )
		{
			this.digestName = digestName;
		}

		public String getDigestName()
		{
			return digestName;
		}
	}

	private final Nome nome;

	private final boolean assinarHash;

	private AlgoritmoAssinatura( Nome nome, boolean assinarHash )
	{
		this.nome = nome;
		this.assinarHash = assinarHash;
	}

	public static AlgoritmoAssinatura MD5_RSA( boolean assinarHash )
	{
		return new AlgoritmoAssinatura( Nome.MD5withRSA, assinarHash );
	}

	public static AlgoritmoAssinatura SHA1_RSA( boolean assinarHash )
	{
		return new AlgoritmoAssinatura( Nome.SHA1withRSA, assinarHash );
	}

	public static AlgoritmoAssinatura SHA256_RSA( boolean assinarHash )
	{
		return new AlgoritmoAssinatura( Nome.SHA256withRSA, assinarHash );
	}

	public static AlgoritmoAssinatura SHA512_RSA( boolean assinarHash )
	{
		return new AlgoritmoAssinatura( Nome.SHA512withRSA, assinarHash );
	}

	public static AlgoritmoAssinatura Indeterminado()
	{
		return new AlgoritmoAssinatura( Nome.INDETERMINADO, false );
	}

	/**
	 * Reconstrói o algoritmo a partir do nome guardado: aceita o nome do digest ("SHA-1") ou o da assinatura
	 * ("SHA1withRSA"), sem distinguir maiúsculas, hífens e sublinhados.
	 *
	 * @throws IllegalArgumentException se o nome não corresponder a nenhum algoritmo
	 */
	public static AlgoritmoAssinatura newInstance( String nome, boolean assinarHash )
	{
		String procurado = normaliza( nome );
		for( Nome n : Nome.values() )
		{
			if( n.digestName != null && ( procurado.equals( normaliza( n.digestName ) ) || procurado.equals( normaliza( n.name() ) ) ) )
			{
				return new AlgoritmoAssinatura( n, assinarHash );
			}
		}
		throw new IllegalArgumentException( "Algoritmo de assinatura desconhecido: " + nome );
	}

	private static String normaliza( String nome )
	{
		return nome.toUpperCase( Locale.ROOT ).replaceAll( "[-_ ]", "" ).replace( "WITH", "" );
	}

	public Nome getNome()
	{
		return nome;
	}

	public boolean isAssinarHash()
	{
		return assinarHash;
	}

	/**
	 * No modo hash, o conteúdo deve ser o hash em hexadecimal com o tamanho do digest deste algoritmo; no outro modo,
	 * qualquer conteúdo não nulo serve.
	 */
	public boolean isConteudoValido( byte[] conteudo )
	{
		if( conteudo == null )
		{
			return false;
		}
		if( !assinarHash )
		{
			return true;
		}
		try
		{
			if( nome.digestName == null || conteudo.length != 2 * MessageDigest.getInstance( nome.digestName ).getDigestLength() )
			{
				return false;
			}
		}
		catch( NoSuchAlgorithmException e )
		{
			return false;
		}
		for( byte b : conteudo )
		{
			if( Character.digit( b, 16 ) < 0 )
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString()
	{
		return nome + ( assinarHash ? " (hash)" : "" );
	}
}
