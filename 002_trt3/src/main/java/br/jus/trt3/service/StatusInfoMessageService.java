/*
 * Answers a STATUSINFO request with a successful response that echoes the request id and carries a
 * newly constructed StatusInfo. It takes no token and reads nothing else from the request.
 */
package br.jus.trt3.service;

import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;
import br.jus.trt3.nativemessaging.messages.StatusInfo;

public class StatusInfoMessageService extends AbstractMessageService {

    public StatusInfoMessageService() {
    }

    public StatusInfoMessageService(NativeMessageRequest request) {
        super(request);
    }

    @Override
    public NativeMessageResponse<Object> processar() {

        NativeMessageResponse<Object> response = new NativeMessageResponse<>();

        StatusInfo statusInfo = new StatusInfo();
        response.setRequestId(request.getId());
        response.setSuccess(true);
        response.setResponse(statusInfo);

        return response;
    }

    @Override
    public String getSupportedAction() {
        return "STATUSINFO";
    }

}
