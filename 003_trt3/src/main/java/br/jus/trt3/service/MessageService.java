/*
 * The contract for services: processar builds the reply, and getSupportedAction names its action.
 */
package br.jus.trt3.service;

import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;

public interface MessageService {
	public NativeMessageResponse<Object> processar();
	public String getSupportedAction();
}
