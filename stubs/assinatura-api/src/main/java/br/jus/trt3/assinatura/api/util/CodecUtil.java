// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 padrão (alfabeto com + e /). */
public class CodecUtil
{
	/** Decodifica ignorando quebras de linha e outros caracteres fora do alfabeto. */
	public static byte[] fromBase64( String base64 )
	{
		return Base64.getMimeDecoder().decode( base64 );
	}

	/** Base64 dos bytes UTF-8 do texto. */
	public static String toBase64( String texto )
	{
		return Base64.getEncoder().encodeToString( texto.getBytes( StandardCharsets.UTF_8 ) );
	}
}
