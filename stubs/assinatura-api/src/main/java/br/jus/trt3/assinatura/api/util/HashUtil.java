// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil
{
	public static byte[] getSHA1( byte[] dados ) throws AssinaturaDigitalUtilException
	{
		try
		{
			return MessageDigest.getInstance( "SHA-1" ).digest( dados );
		}
		catch( NoSuchAlgorithmException | RuntimeException e )
		{
			throw new AssinaturaDigitalUtilException( "Erro ao calcular SHA-1: " + e.getMessage(), e );
		}
	}

	/** Verdadeiro se o conteúdo é um SHA-1 em hexadecimal maiúsculo (40 caracteres 0-9, A-F). */
	public static boolean verificaHashFormatoPadrao( byte[] hash )
	{
		if( hash == null || hash.length != 40 )
		{
			return false;
		}
		for( byte b : hash )
		{
			if( !( b >= '0' && b <= '9' || b >= 'A' && b <= 'F' ) )
			{
				return false;
			}
		}
		return true;
	}
}
