/*
 * Runs one request as a Callable: it asks MessageServiceProvider for a service matching the
 * request, calls that service's processar method and returns its response. An unmatched request or
 * any thrown error becomes an error response that keeps the request id, so the caller gets a
 * failure as a response value rather than as an exception.
 */
package br.jus.trt3;

import br.jus.trt3.nativemessaging.messages.CommonNativeExceptionCodes;
import br.jus.trt3.nativemessaging.messages.NativeException;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;
import br.jus.trt3.service.MessageService;
import br.jus.trt3.service.MessageServiceProvider;

import java.util.concurrent.Callable;

import org.tinylog.Logger;

public class MessageProcessor implements Callable<NativeMessageResponse<Object>> {

    private NativeMessageRequest<? extends Object> request = null;

    public MessageProcessor(NativeMessageRequest<? extends Object> request) {
        this.request = request;
    }

    // Aqui deve executar o processamento do serviço.

    @Override
    public NativeMessageResponse<Object> call() throws Exception {

        try {

            Logger.info("Executando call MessageProcessor da requisição " + request);
            // A null service means no service matched the request, and control falls through to
            // the ACTION_DESCONHECIDA response below.
            MessageService service = MessageServiceProvider.getInstance().instantiateService(this.request);

            if (service != null) {

                Logger.debug("Service instanciado: " + service);
                NativeMessageResponse<Object> response = service.processar();
                Logger.debug("Response executado pelo MessageProcessor" + response);
                return response;

            }

            // O service não foi encontrado..
            return new NativeMessageResponse<Object>(this.request.getId(),
                    new NativeException("Action não reconhecida.", CommonNativeExceptionCodes.ACTION_DESCONHECIDA));

        } catch (Throwable t) {

            // Catching Throwable also covers Errors raised inside the service. All of them map to
            // ERRO_DESCONHECIDO, and their details appear only in the log.
            Logger.error(t, "Erro ao processar a requisição " + request);
            return new NativeMessageResponse<Object>(this.request.getId(),
                    new NativeException("Erro.", CommonNativeExceptionCodes.ERRO_DESCONHECIDO));

        }

    }

}
