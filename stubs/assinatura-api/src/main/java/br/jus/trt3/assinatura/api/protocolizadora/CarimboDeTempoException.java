// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.protocolizadora;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;

/** Falha ao obter a data ou o carimbo de tempo. */
public class CarimboDeTempoException extends AssinaturaDigitalException
{
	private static final long serialVersionUID = 1L;

	public CarimboDeTempoException()
	{
		super();
	}

	public CarimboDeTempoException( String message )
	{
		super( message );
	}

	public CarimboDeTempoException( Throwable cause )
	{
		super( cause );
	}

	public CarimboDeTempoException( String message, Throwable cause )
	{
		super( message, cause );
	}
}
