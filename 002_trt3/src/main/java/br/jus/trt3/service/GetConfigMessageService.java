/*
 * Answers the "GETCONFIG" action with whatever ConfigurationFacade currently holds, always marked
 * as successful and tagged with the request id. It has no error path of its own, so an exception
 * from the facade propagates to the caller.
 */
package br.jus.trt3.service;

import br.jus.trt3.nativemessaging.configuration.ConfigurationFacade;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;

import org.tinylog.Logger;

/**
 * Processes request GETCONFIG
 * 
 * @see AbstractMessageService
 * 
 */
public class GetConfigMessageService extends AbstractMessageService {

    public GetConfigMessageService() {

    }

    public GetConfigMessageService(NativeMessageRequest request) {
        super(request);
    }

    @Override
    public NativeMessageResponse<Object> processar() {

        ConfigurationFacade facade = ConfigurationFacade.getInstance();

        NativeMessageResponse<Object> response = new NativeMessageResponse<>();
        response.setRequestId(request.getId());
        response.setSuccess(true);
        // The configuration object is placed in the response directly, with no check for null.
        response.setResponse(facade.getConfiguration());
        Logger.info("ConfigurationResponse " + response);
        return response;

    }

    @Override
    public String getSupportedAction() {
        return "GETCONFIG";
    }
}
