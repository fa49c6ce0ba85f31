// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.util;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;

/** Falha num utilitário (codificação, hash). */
public class AssinaturaDigitalUtilException extends AssinaturaDigitalException
{
	private static final long serialVersionUID = 1L;

	public AssinaturaDigitalUtilException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
