/*
 * Base for message services, holding the request that each per-request instance is built from.
 */
package br.jus.trt3.service;

import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;

public abstract class AbstractMessageService implements MessageService {
	
	protected NativeMessageRequest request;

	protected AbstractMessageService() {}
	
	protected AbstractMessageService(NativeMessageRequest request) {
		this.request = request;
	}

}
