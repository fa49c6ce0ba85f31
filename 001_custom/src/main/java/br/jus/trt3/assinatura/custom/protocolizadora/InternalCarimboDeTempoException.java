/*
 * Base checked exception for this package's time-stamp errors, extending the API's
 * CarimboDeTempoException. Its four constructors only pass a message, a cause or both to the
 * parent, so callers can catch all stamp failures through one type.
 */
package br.jus.trt3.assinatura.custom.protocolizadora;

import br.jus.trt3.assinatura.api.protocolizadora.CarimboDeTempoException;

@SuppressWarnings("serial")
public class InternalCarimboDeTempoException extends CarimboDeTempoException {

	/**
	 * Construtor
	 */
	public InternalCarimboDeTempoException() {
		super();
	}

	/**
	 * Construtor
	 * 
	 * @param msg
	 */
	public InternalCarimboDeTempoException(String msg) {
		super(msg);
	}

	/**
	 * Construtor
	 * 
	 * @param cause
	 */
	public InternalCarimboDeTempoException(Throwable cause) {
		super(cause);
	}

	/**
	 * Construtor
	 * 
	 * @param message
	 * @param cause
	 */
	public InternalCarimboDeTempoException(String message, Throwable cause) {
		super(message, cause);
	}
}
