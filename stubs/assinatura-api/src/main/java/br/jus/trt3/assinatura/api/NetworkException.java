// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/** Falha de rede: conexão, tempo esgotado ou resposta HTTP de erro. */
public class NetworkException extends AssinaturaDigitalException
{
	private static final long serialVersionUID = 1L;

	public NetworkException( String message )
	{
		super( message );
	}

	public NetworkException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
