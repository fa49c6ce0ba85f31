// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/**
 * Erro da API de assinatura digital. A causa é sempre mantida: quem chama procura na raiz da cadeia de causas
 * o motivo original (por exemplo, o cancelamento do PIN).
 */
public class AssinaturaDigitalException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AssinaturaDigitalException()
	{
		super();
	}

	public AssinaturaDigitalException( String message )
	{
		super( message );
	}

	public AssinaturaDigitalException( Throwable cause )
	{
		super( cause );
	}

	public AssinaturaDigitalException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
