// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.lcr;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;

/** Os dados recebidos não formam uma LCR. */
public class LCRBuildException extends AssinaturaDigitalException
{
	private static final long serialVersionUID = 1L;

	public LCRBuildException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
