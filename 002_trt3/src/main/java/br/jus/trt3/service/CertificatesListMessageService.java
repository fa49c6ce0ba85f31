/*
 * Answers the "certList" action by listing the user's signing certificates while holding the
 * CERTIFICATES_LIST token, so that two listings never run at once. processar takes the token,
 * waiting while another operation in this same instance holds it, then delegates to
 * processarInterno and releases the token in a finally block. processarInterno reads host,
 * session, cache URL and flags from the request map and picks a cache URL and whether to validate.
 * It then has CertificateListUtil list certificates, with or without a session configuration
 * fetched from the host, and turns each kind of failure into an error response carrying the
 * request id.
 */
package br.jus.trt3.service;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.instancemanager.TokenManager;
import br.jus.trt3.instancemanager.model.TokenType;
import br.jus.trt3.nativemessaging.configuration.DefaultConfigFacade;
import br.jus.trt3.nativemessaging.messages.NativeException;
import br.jus.trt3.nativemessaging.messages.NativeExceptionCodes;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;
import br.jus.trt3.nativemessaging.messages.requests.CertListRequest;
import br.jus.trt3.service.assinatura.util.CertificateListUtil;
import br.jus.trt3.service.util.Constantes;
import br.jus.trt3.shodo.nativo.client.integration.adapter.AssinadorWebInvoker;
import br.jus.trt3.shodo.nativo.client.model.ConfiguracaoSessaoAssinatura;
import br.jus.trt3.shodo.nativo.client.util.exception.NenhumCertificadoValidoEncontradoException;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.tinylog.Logger;

/**
 * Classe responsável por processar a requisição de lista de certificados.
 * 
 * @see AbstractMessageService
 * @see br.jus.trt3.nativemessaging.messages.requests.CertListRequest
 * 
 */
public class CertificatesListMessageService extends AbstractMessageService {

    public CertificatesListMessageService() {

    }

    public CertificatesListMessageService(NativeMessageRequest request) {
        super(request);
    }

    @Override
    public NativeMessageResponse<Object> processar() {

        NativeMessageResponse response = null;
        Logger.debug("Obtendo Token");

        // Waits only while the lock is held inside this instance, polling every 500 ms. If another
        // holder has it, or a retry succeeds, the loop ends and tokenLock tells which case
        // occurred.
        TokenManager tokenManager = TokenManager.getInstance();
        TokenType tokenType = TokenType.CERTIFICATES_LIST;
        boolean tokenLock = tokenManager.getTokenLock(tokenType);
        boolean aguardar = true;

        while (!tokenLock && aguardar) {
            boolean tokenLockAtCurrentInstance =
                    tokenManager.tokenLockAtCurrentInstance(TokenType.CERTIFICATES_LIST);
            if (tokenLockAtCurrentInstance) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interruption is only logged. The loop keeps polling, so an interrupt does
                    // not cancel the wait.
                    Logger.error(e);
                }
            } else {
                aguardar = false;
            }
            tokenLock = tokenManager.getTokenLock(tokenType);
        }

        if (tokenLock) {
            try {
                Logger.debug("Token obtido");
                response = processarInterno();


                Logger.debug("Operação concuída. Liberando Token.");

            } finally {
                // Releasing the token in finally means an exception thrown by processarInterno
                // cannot leave the token held for later requests.
                tokenManager.releaseToken(tokenType);
                Logger.debug("Token liberado.");
            }
        } else {
            Logger.error("Não foi possível obter LOCK " + TokenType.CERTIFICATES_LIST);
            // Without the token, a failure response with TOKEN_LOCK_ERROR is returned and no
            // certificate work is done.
            response = new NativeMessageResponse();
            response.setRequestId(request.getId());
            response.setSuccess(false);
            response.setException(
                    new NativeException("Não foi possível obter token " + tokenType.name()
                            + ". Outra operação não finalizada.", NativeExceptionCodes.TOKEN_LOCK_ERROR));

        }
        return response;
    }

    public NativeMessageResponse processarInterno() {

        // This preset error response is what gets returned if even the catch-all handler below
        // fails to build its own response.
        NativeMessageResponse<Object> response = new NativeMessageResponse<>(request.getId(),
                new NativeException(
                        "Erro ao obter lista de certificados. Verifique se seu token/smartcard está inserido.",
                        NativeExceptionCodes.ERRO_DESCONHECIDO));

        try {
            Logger.info("CertificatListUtil instanciado");

            Logger.debug("request is null: " + (request == null));
            Logger.debug("request.getRequest() is null: " + (request.getRequest() == null));

            CertListRequest certListRequest = new CertListRequest();


            // The request payload is expected to be a string map. If it is null, the map.get calls
            // below throw and end in the malformed-request response.
            @SuppressWarnings("unchecked")
            final Map<String, String> map = (Map<String, String>) request.getRequest();
            Logger.info("map vindo do objeto request: " + map);

            AssinadorWebInvoker assinadorWebInvoker = AssinadorWebInvoker.getInstance();
            try {
                certListRequest.setHostServer(map.get(CertListRequest.HOSTSERVER_KEY));

                // The session ID is set only when present, so a missing key leaves the
                // CertListRequest default in place.
                if (map.get(CertListRequest.SESSIONID_KEY) != null)
                    certListRequest.setSessionID(map.get(CertListRequest.SESSIONID_KEY));

                certListRequest.setCacheURL(map.get(CertListRequest.CACHEURL_KEY));


                try {
                    // Boolean.parseBoolean returns false for null or any text other than "true"
                    // (ignoring case), so a missing key reads as false.
                    certListRequest.setOnlyValid(Boolean.parseBoolean(map.get(CertListRequest.ONLYVALID_KEY)));
                } catch (Exception e) {
                    certListRequest.setOnlyValid(false);
                }
                try {
                    certListRequest
                            .setForceReload(Boolean.parseBoolean(map.get(CertListRequest.FORCERELOAD_KEY)));
                } catch (Exception e) {
                    certListRequest.setForceReload(true);
                }

                Logger.debug("request.getRequest() : " + certListRequest);
            } catch (Exception e) {
                Logger.debug("Exceção ao montar certListRequet a partir do map: ");
                Logger.debug(e);

                // Any failure while reading the map is answered as a malformed request, and the
                // process returns before any certificate lookup.
                response = new NativeMessageResponse<>(request.getId(), new NativeException(
                        "Não foi possível interpretar a requisição. Tente novamente.",
                        NativeExceptionCodes.REQUEST_MALFORMADA, e));
                return response;
            }


            // Three cases set cacheURL and validate. With an explicit cache URL, that URL is used
            // with validation. With no cache URL but both host and session, the URL comes from the
            // session configuration, and a failure there drops validation and leaves cacheURL
            // null. Otherwise the default config's URL is used, and validation is dropped only if
            // it is empty.
            ConfiguracaoSessaoAssinatura configuracaoSessao = null;
            String cacheURL = null;
            boolean validate = true;

            //Verifica se a cache url está vazia
            if (StringUtils.isEmpty(certListRequest.getCacheURL())) {

                //Obtém a cache url a partir da página
                if (!StringUtils.isEmpty(certListRequest.getHostServer())
                        && !StringUtils.isEmpty(certListRequest.getSessionID())) {
                    try {
                        configuracaoSessao = assinadorWebInvoker.obtemConfiguracao(
                                certListRequest.getHostServer() + "/" + Constantes.CONTEXTO_WEB_ASSINADOR_SERVER + "/",
                                certListRequest.getSessionID());
                        cacheURL = configuracaoSessao.getServicoCacheUrl();
                        validate = true;

                    } catch (Throwable t) {
                        //  Não valida a resposta do certificado
                        validate = false;
                    }
                } else {
                    //Obtém a cache url a partir do arquivo de configuração default

                    cacheURL =
                            DefaultConfigFacade.getInstance().getDefaultConfigInfo().getCacheURL();
                    if (StringUtils.isEmpty(cacheURL)) {
                        //Não valida a resposta do certificado
                        validate = false;
                    }
                }
            } else {
                cacheURL = certListRequest.getCacheURL();
                validate = true;
            }

            //Instância util com a url cache disponível, ou sem validação
            CertificateListUtil util = new CertificateListUtil(cacheURL, validate,
                    certListRequest.isOnlyValid(), certListRequest.isForceReload());

            List<Certificado> lista = null;

            //Recupera os dados da mensagem
            Logger.debug("Recupera lista certificados");
            // These values are read again from the raw map, not from certListRequest. An empty or
            // missing host lists without a session, while a non-empty host fetches the session
            // configuration again, this time letting a failure propagate.
            String hostServer = map.get(CertListRequest.HOSTSERVER_KEY);
            String sessionID = map.get(CertListRequest.SESSIONID_KEY);

            if (hostServer == null || hostServer.isEmpty()) {
                lista = util.lista();
                Logger.debug("Tamanho da lista:" + lista.size());
            } else {
                configuracaoSessao = assinadorWebInvoker.obtemConfiguracao(
                        hostServer + "/" + Constantes.CONTEXTO_WEB_ASSINADOR_SERVER + "/", sessionID);

                Logger.debug("Recupera lista certificados");
                lista = util.lista(configuracaoSessao);
                Logger.debug("Tamanho da lista:" + lista.size());
            }



            Logger.debug("Cria mensagem de resposta");
            // montaRetorno turns the certificate list into the success payload sent back under the
            // request id.
            response = new NativeMessageResponse<>(request.getId(), util.montaRetorno(lista));

        } catch (MalformedURLException e) {
            response = new NativeMessageResponse<>(request.getId(), new NativeException(
                    "Erro ao obter lista de certificados. Verifique se seu token/smartcard está inserido.",
                    NativeExceptionCodes.URL_MALFORMADA, e));
            Logger.error(e);
        } catch (NenhumCertificadoValidoEncontradoException e) {
            response = new NativeMessageResponse<>(request.getId(), new NativeException(
                    "Nenhum certificado válido encontrado. Verifique se seu token/smartcard está inserido.",
                    NativeExceptionCodes.ERRO_OBJETO_ASSINATURA, e));
            Logger.error(e);
        } catch (AssinaturaDigitalException e) {
            response = new NativeMessageResponse<>(request.getId(), new NativeException(
                    "Erro ao obter lista de certificados. Verifique se seu token/smartcard está inserido.",
                    NativeExceptionCodes.ERRO_OBJETO_ASSINATURA, e));
            Logger.error(e);
        } catch (Throwable t) {
            try {
                response = new NativeMessageResponse<>(request.getId(), new NativeException(
                        "Erro ao obter lista de certificados. Verifique se seu token/smartcard está inserido.",
                        NativeExceptionCodes.ERRO_DESCONHECIDO, t));
                Logger.error(t);
            } catch (Throwable ta) {
                Logger.error(ta);
            }

        }

        Logger.info("response + " + response);
        return response;
    }

    @Override
    public String getSupportedAction() {
        // The action name is case-sensitive as written, "certList", unlike the upper-case names of
        // the sibling services.
        return "certList";
    }

}
