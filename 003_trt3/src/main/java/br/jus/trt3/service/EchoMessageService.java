/*
 * Replies to a request by returning its own payload under the same id, logging that payload first.
 * It registers under the certList action. The no-argument constructor leaves request null, so only
 * instances built with a request can run processar without a NullPointerException.
 */
package br.jus.trt3.service;

import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;

import org.tinylog.Logger;

public class EchoMessageService extends AbstractMessageService {

	private NativeMessageRequest request;

	public EchoMessageService() {
	}

	public EchoMessageService(NativeMessageRequest request) {
		this.request = request;
	}

	@Override
	public NativeMessageResponse processar() {
		NativeMessageResponse response = new NativeMessageResponse(request.getId(), request.getRequest());
		
		Logger.info("Version: "+response.getResponse());
		
		return response;
	}

	@Override
	public String getSupportedAction() {
		return "certList";
	}

}
