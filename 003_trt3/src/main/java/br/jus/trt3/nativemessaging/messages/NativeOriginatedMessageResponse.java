/*
 * Wraps replies to messages that the native app starts itself. Every constructor fixes requestId
 * to NATIVE. The constructor taking a response sets success to true, and the one taking an
 * exception sets it to false. getGenericResponse copies all four fields into an untyped
 * NativeMessageResponse<Object>.
 */
package br.jus.trt3.nativemessaging.messages;

/***
 * Resposta para mensagens iniciadas pelo aplicativo nativo. Esta mensagem 
 * sempre possuirá o requestId=NATIVE.
 * 
 *
 */
public class NativeOriginatedMessageResponse extends NativeMessageResponse<NativeOriginatedMessage> {

	private static final String REQUEST_ID_NATIVE = "NATIVE";

	public NativeOriginatedMessageResponse(){
		requestId = REQUEST_ID_NATIVE;
	}
	
	public NativeOriginatedMessageResponse(NativeOriginatedMessage response) {
		requestId = REQUEST_ID_NATIVE;
		setSuccess(true);
		this.response = response;
	}
	
	public NativeOriginatedMessageResponse(NativeException exception) {
		requestId = REQUEST_ID_NATIVE;
		setSuccess(false);
		this.exception = exception;
	}

	/**
	 * Builds a new object instead of casting, so a caller that needs NativeMessageResponse<Object>
	 * gets the same id, success flag, payload and exception.
	 */
	public NativeMessageResponse<Object> getGenericResponse(){
		NativeMessageResponse<Object> response = new NativeMessageResponse<Object>();
		response.setRequestId(getRequestId());
		response.setSuccess(isSuccess());
		response.setResponse(getResponse());
		response.setException(getException());
		return response;
	}
}
