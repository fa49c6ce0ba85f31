/*
 * Subtype of InternalCarimboDeTempoException that lets callers catch this case apart from other
 * stamp errors. Its four constructors pass a message, a cause or both straight to the parent
 * without adding any state.
 */
package br.jus.trt3.assinatura.custom.protocolizadora;

@SuppressWarnings("serial")
public class InternalCarimboDeTempoProcessingException extends InternalCarimboDeTempoException {

	/**
	 * Construtor
	 */
	public InternalCarimboDeTempoProcessingException() {
		super();
	}

	/**
	 * Construtor
	 * 
	 * @param msg
	 */
	public InternalCarimboDeTempoProcessingException(String msg) {
		super(msg);
	}

	/**
	 * Construtor
	 * 
	 * @param cause
	 */
	public InternalCarimboDeTempoProcessingException(Throwable cause) {
		super(cause);
	}

	/**
	 * Construtor
	 * 
	 * @param message
	 * @param cause
	 */
	public InternalCarimboDeTempoProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
