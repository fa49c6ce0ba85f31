package br.jus.trt3.assinatura.custom.util;

import br.jus.trt3.assinatura.api.util.AssinaturaDigitalUtilException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.util.encoders.UrlBase64Encoder;

/**
 * Customização de utilitário para codificações e decodificações personalizadas. <br>
 * Serviços que não fazem parte da API (interface) pública, mas que podem ser úteis para a implementação de outras
 * classes e/ou serviços.
 */
public class Trt3CodecUtil {

	/**
	 * Transforma um dado em formato URL Base64 em um conjunto de bytes.
	 * 
	 * @param urlBase64 uma dado codificado em um conjunto de caracteres URL Base64
	 * @return o conjunto de bytes correspondente ao dado codificado urlBase64
	 * @throws AssinaturaDigitalUtilException
	 */
	public static byte[] fromUrlBase64(String urlBase64)
			throws AssinaturaDigitalUtilException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	
			// Only IOException is wrapped; other exceptions from decoding pass through unchanged.
			new UrlBase64Encoder().decode(urlBase64, baos);
	
			return baos.toByteArray();
		} catch (IOException e) {
			throw new AssinaturaDigitalUtilException(e.getMessage(), e);
		}
	}
	
	/**
	 * Transforma um conjunto de bytes em um dado em formato URL Base64.
	 * 
	 * @param bytes o conjunto de bytes a serem transformados
	 * @return uma dado codificado em um conjunto de caracteres URL Base64
	 * @throws AssinaturaDigitalUtilException
	 */
	public static String toUrlBase64(byte[] bytes)
			throws AssinaturaDigitalUtilException {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// A null array throws NullPointerException, which is not wrapped.
			new UrlBase64Encoder().encode(bytes, 0, bytes.length, baos);
					
			// The output is ASCII only, so the platform default charset gives the same text on
			// ASCII-compatible platforms.
			return new String(baos.toByteArray());
		} catch (IOException e) {
			throw new AssinaturaDigitalUtilException(e.getMessage(), e);
		}
	}
}
