/*
 * Applies a configuration change sent by the client and answers with the configuration that
 * results. The typed ConfigurationRequest comes either straight from the dispatcher or from
 * re-parsing the raw JSON with Gson. The CHANGE_CONFIGURATION token is taken before the
 * ConfigurationFacade singleton is changed and is released in a finally block. If the token is not
 * obtained, the reply is a failed response with TOKEN_LOCK_ERROR that still carries the current
 * configuration. Validation errors and every other failure both map to REQUEST_MALFORMADA, but
 * only validation errors pass their own message to the client.
 */
package br.jus.trt3.service;

import br.jus.trt3.instancemanager.TokenManager;
import br.jus.trt3.instancemanager.model.TokenType;
import br.jus.trt3.nativemessaging.configuration.ConfigValidationException;
import br.jus.trt3.nativemessaging.configuration.ConfigurationFacade;
import br.jus.trt3.nativemessaging.messages.NativeException;
import br.jus.trt3.nativemessaging.messages.NativeExceptionCodes;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;
import br.jus.trt3.nativemessaging.messages.requests.ConfigurationRequest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.tinylog.Logger;

public class SetConfigMessageService extends AbstractMessageService {

    public SetConfigMessageService() {
    }

    public SetConfigMessageService(NativeMessageRequest request) {
        super(request);
    }

    @Override
    public NativeMessageResponse<Object> processar() {
        NativeMessageResponse<Object> response = null;
        ConfigurationRequest configRequest = null;

        try {
            Logger.debug("Tratando Request");
            // A request already deserialized as ConfigurationRequest is used as is; any other
            // request type is parsed again from its original JSON so that the typed getRequest()
            // payload exists.
            if (request instanceof ConfigurationRequest) {
                configRequest = (ConfigurationRequest) request;
                Logger.debug("Instância de ConfigurationRequest ");
            } else {
                Logger.debug("Não é uma Instância de ConfigurationRequest ");
                Logger.debug("Original JSON " + request.getOriginalJson());
                Gson gson = new GsonBuilder().create();
                configRequest = gson.fromJson(request.getOriginalJson(), ConfigurationRequest.class);

            }
            Logger.debug("Request carregado");
            Logger.debug(configRequest);

            ConfigurationFacade facade = ConfigurationFacade.getInstance();
            Logger.debug("Iniciando setConfiguration ConfigurationFacade ");
            // configRequest.getRequest() is dereferenced here, so a request whose payload did not
            // parse throws before any lock is taken and ends in the generic save-error branch.
            Logger.debug("Lista PCKS11 " + configRequest.getRequest().getUserPKCS11DriversList());
            
            Logger.debug("Obtendo Token para alterar configuração");
            TokenManager tokenManager = TokenManager.getInstance();
            // A false result means the token was not obtained, and the else branch answers without
            // touching the configuration.
            boolean tokenLock = tokenManager.getTokenLock(TokenType.CHANGE_CONFIGURATION);

            if (tokenLock) {
                try {
                    Logger.debug("Token para alterar configuração obtido");
                    facade.setConfiguration(configRequest.getRequest());
                    Logger.debug("ConfigurationFacade setado");
                    Logger.debug("Configuração alterado. Liberando Token.");
                } finally {
                    // The release sits in finally so that a ConfigValidationException thrown by
                    // setConfiguration does not leave the token held; the exception then reaches
                    // the outer catch.
                    tokenManager.releaseToken(TokenType.CHANGE_CONFIGURATION);
                    Logger.debug("Token liberado.");
                }

                // The response is built after the change, so getConfiguration returns the values
                // that were just applied.
                response = new NativeMessageResponse<>();
                response.setRequestId(configRequest.getId());
                response.setSuccess(true);
                response.setResponse(facade.getConfiguration());

                return response;

            } else {

                Logger.error("Não foi possível obter LOCK " + TokenType.CHANGE_CONFIGURATION);
                response = new NativeMessageResponse<>();
                response.setRequestId(configRequest.getId());
                response.setSuccess(false);
                // Even on failure the current configuration is returned, so the caller can see
                // what is still in force.
                response.setResponse(facade.getConfiguration());
                response.setException(new NativeException("Não foi possível obter token para alterar configuração. Outra operação não finalizada.", NativeExceptionCodes.TOKEN_LOCK_ERROR));
                return response;
            }

        } catch (ConfigValidationException e) {
            // The validator's own message is passed to the client, unlike the generic text used by
            // the other two handlers.
            response = new NativeMessageResponse<>(request.getId(),
                    new NativeException(e.getMessage(), NativeExceptionCodes.REQUEST_MALFORMADA, e));
            return response;
        } catch (Exception e) {
            response = new NativeMessageResponse(request.getId(),
                    new NativeException("Houve um erro ao Salvar as configurações. Tente novamente.", NativeExceptionCodes.REQUEST_MALFORMADA, e));
            return response;
        } catch (Throwable t) {
            response = new NativeMessageResponse(request.getId(),
                    new NativeException("Houve um erro ao Salvar as configurações. Tente novamente.", NativeExceptionCodes.REQUEST_MALFORMADA, t));
            return response;
        }

    }

    @Override
    public String getSupportedAction() {
        // Action key this service answers to.
        return "SETCONFIG";
    }

}
