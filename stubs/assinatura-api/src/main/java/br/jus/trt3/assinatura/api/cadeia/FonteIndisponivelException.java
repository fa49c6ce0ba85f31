// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.cadeia;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;

/** A fonte pedida para montar a cadeia não está disponível. */
public class FonteIndisponivelException extends AssinaturaDigitalException
{
	private static final long serialVersionUID = 1L;

	public FonteIndisponivelException( String message )
	{
		super( message );
	}
}
