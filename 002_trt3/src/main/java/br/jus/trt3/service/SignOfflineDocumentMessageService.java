/*
 * Binds the SIGNOFFLINE action to a processar that returns null without reading the request.
 */
package br.jus.trt3.service;

import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;

public class SignOfflineDocumentMessageService extends AbstractMessageService {

	@Override
	public NativeMessageResponse processar() {
		return null;
	}

	@Override
	public String getSupportedAction() {
		return "SIGNOFFLINE";
	}

}
