/*
 * Answers the native action by returning the request's payload unchanged under its id, logging it
 * first. The no-argument constructor only logs and leaves request null, so only instances built
 * with a request can run processar.
 */
package br.jus.trt3.service;

import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;

import org.tinylog.Logger;

public class NativeMessageService extends AbstractMessageService {

	private NativeMessageRequest request;

	public NativeMessageService() {
		Logger.info("NativeMessageService instanciado");
	}

	public NativeMessageService(NativeMessageRequest request) {
		this.request = request;
	}

	@Override
	public NativeMessageResponse processar() {
		NativeMessageResponse response = new NativeMessageResponse(request.getId(), request.getRequest());
		
		Logger.info("Native: "+response.getResponse());
		
		return response;
	}

	@Override
	public String getSupportedAction() {
		return "native";
	}

}
