/*
 * Subtype of InternalCarimboDeTempoException that lets callers catch this case apart from other
 * stamp errors. Its four constructors pass a message, a cause or both straight to the parent
 * without adding any state.
 */
package br.jus.trt3.assinatura.custom.protocolizadora;

@SuppressWarnings("serial")
public class InternalCarimboDeTempoNetworkException extends InternalCarimboDeTempoException {

	/**
	 * Construtor
	 */
	public InternalCarimboDeTempoNetworkException() {
		super();
	}

	/**
	 * Construtor
	 * 
	 * @param msg
	 */
	public InternalCarimboDeTempoNetworkException(String msg) {
		super(msg);
	}

	/**
	 * Construtor
	 * 
	 * @param cause
	 */
	public InternalCarimboDeTempoNetworkException(Throwable cause) {
		super(cause);
	}

	/**
	 * Construtor
	 * 
	 * @param message
	 * @param cause
	 */
	public InternalCarimboDeTempoNetworkException(String message, Throwable cause) {
		super(message, cause);
	}
}
