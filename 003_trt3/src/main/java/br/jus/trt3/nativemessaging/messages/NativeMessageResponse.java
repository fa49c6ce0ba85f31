/*
 * Reply frame sent back to the extension. The two constructors fix the outcome: one sets success
 * true with a payload, the other sets success false with a NativeException. The no-argument
 * constructor and the setters let the fields be filled one by one.
 */
package br.jus.trt3.nativemessaging.messages;

/**
 * Resposta enviada à extensão: {"requestId":…,"success":…,"response":…,"exception":…}.
 * 
 * @param <T> tipo do conteúdo da resposta
 */
public class NativeMessageResponse<T> {

	/** Identificador da requisição respondida. */
	protected String requestId;
	/**
	 * Defaults to false, so a response built with the no-argument constructor reads as a failure
	 * until set.
	 */
	protected boolean success;
	protected T response;
	protected NativeException exception;

	public NativeMessageResponse() {
		super();
	}

	/** Resposta de sucesso. */
	public NativeMessageResponse(String requestId, T response) {
		super();
		this.requestId = requestId;
		// success is true even when the payload is null.
		this.success = true;
		this.response = response;
	}

	/** Resposta de erro. */
	public NativeMessageResponse(String requestId, NativeException exception) {
		super();
		this.requestId = requestId;
		// response stays null on an error reply, so readers decide the outcome by success, not by
		// response.
		this.success = false;
		this.exception = exception;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public T getResponse() {
		return response;
	}

	public void setResponse(T response) {
		this.response = response;
	}

	public NativeException getException() {
		return exception;
	}

	public void setException(NativeException exception) {
		this.exception = exception;
	}

	@Override
	public String toString() {
		// Only the exception's code is printed, or null when there is no exception.
		return "NativeMessageResponse [requestId=" + requestId + ", success=" + success + ", response=" + response
				+ ", exception=" + (exception == null ? null : exception.getCode()) + "]";
	}
}
