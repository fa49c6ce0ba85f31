/*
 * Signs one hash sent by the browser extension with a certificate picked by its SHA-1 thumbprint
 * and returns the CAdES signature in Base64. processar takes the SIGN token, delegates to
 * processarInterno and releases the token in a finally block. If the token is not obtained, it
 * answers with TOKEN_LOCK_ERROR. processarInterno reads "hash" and "certificadoDN" from the
 * request map and scans the installed certificates. It then signs through the signature service
 * facade, using the cache URL from the default configuration, and maps each kind of failure to its
 * own error code.
 */
package br.jus.trt3.service;

import br.jus.trt3.assinatura.api.AlgoritmoAssinatura;
import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.FormatoAssinatura;
import br.jus.trt3.assinatura.api.ResultadoAssinatura;
import br.jus.trt3.instancemanager.TokenManager;
import br.jus.trt3.instancemanager.model.TokenType;
import br.jus.trt3.nativemessaging.configuration.DefaultConfigFacade;
import br.jus.trt3.nativemessaging.messages.NativeException;
import br.jus.trt3.nativemessaging.messages.NativeExceptionCodes;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;
import br.jus.trt3.nativemessaging.messages.requests.SignHashRequest;
import br.jus.trt3.service.assinatura.util.CertificateListUtil;
import br.jus.trt3.service.assinatura.util.PasswordCallbackCancelException;
import br.jus.trt3.ti.arch.assinador.web.common.business.model.Documento;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.tinylog.Logger;

public class SignHashMessageService extends AbstractMessageService {

    public SignHashMessageService() {
    }

    public SignHashMessageService(NativeMessageRequest request) {
        super(request);
    }

    @Override
    public NativeMessageResponse<Object> processar() {
        NativeMessageResponse<Object> response = null;

        Logger.debug("Obtendo Token");
        TokenManager tokenManager = TokenManager.getInstance();
        TokenType tokenType = TokenType.SIGN;
        boolean tokenLock = tokenManager.getTokenLock(tokenType);

        // A false lock skips signing entirely; the else branch builds the failure response without
        // calling processarInterno.
        if (tokenLock) {
            try {
                Logger.debug("Token obtido");
                response = processarInterno();
                Logger.debug("Operação concuída. Liberando Token.");
            } finally {
                // Released in finally so that even an Error escaping processarInterno does not
                // leave the SIGN token held.
                tokenManager.releaseToken(tokenType);
                Logger.debug("Token liberado.");
            }

        } else {

            Logger.error("Não foi possível obter LOCK " + TokenType.SIGN);
            response = new NativeMessageResponse();
            response.setRequestId(request.getId());
            response.setSuccess(false);
            response.setException(new NativeException("Não foi possível obter token " + tokenType.name() + ". Outra operação não finalizada.", NativeExceptionCodes.TOKEN_LOCK_ERROR));

        }

        return response;
    }

    /**
     * Processa comando do assinador disparado via Navegador/Extensão.
     */
    @SuppressWarnings("unchecked")
    public NativeMessageResponse processarInterno() {
        Logger.debug("Entrando em processar");
        NativeMessageResponse<String> response = null;
        SignHashRequest signHashRequest = new SignHashRequest();
        try {
            // The payload must be a map; any other type raises ClassCastException, answered as
            // REQUEST_MALFORMADA. Missing keys only yield null values here and fail later.
            Map<String, String> map = (Map<String, String>) request.getRequest();

            signHashRequest.setHash(map.get("hash"));
            signHashRequest.setCertificadoDN(map.get("certificadoDN"));

            Logger.info("map " + map);
        } catch (Exception e) {
            response = new NativeMessageResponse<>(request.getId(),
                    new NativeException("Não foi possível interpretar a requisição. Tente novamente.", NativeExceptionCodes.REQUEST_MALFORMADA, e));
            return response;
        }

        Logger.info("signHashRequest " + signHashRequest);

        String hash;
        CertificateListUtil util;
        
        Certificado certificadoSelecionado = null;
        try {
            util = new CertificateListUtil();
            List<Certificado> lista = util.lista();

            // The "certificadoDN" field is compared with each certificate's SHA-1 thumbprint,
            // ignoring case. Because the loop has no break, the last certificate that matches is
            // the one used.
            for (Certificado certificado : lista) {
                if (certificado.getHashSHA1HexEncoded().equalsIgnoreCase(signHashRequest.getCertificadoDN())) {
                    certificadoSelecionado = certificado;
                    Logger.info("Certificado selecionado" + certificadoSelecionado);
                }
            }

            // This is null when no thumbprint matched, which includes an empty certificate list.
            if (certificadoSelecionado == null) {
                response = new NativeMessageResponse<>(request.getId(),
                        new NativeException("Nenhum certificado selecionado.", "Nenhum certificado selecionado. Selecione um certificado e repita a operação.", NativeExceptionCodes.NENHUM_CERTIFICADO_SELECIONADO));
                return response;
            }

            Logger.info("Certificado selecionado: " + certificadoSelecionado);
            hash = signHashRequest.getHash();
            // A request without "hash" makes this line throw NullPointerException, which the
            // generic catch reports as ERRO_DESCONHECIDO.
            Logger.info("Tamanho do hash " + hash.length());
            List<Documento> documentos = new ArrayList<>();
            // The hash string itself is the content handed to the signer as a single document.
            Documento documento = new Documento("Hash assinado", hash);
            documentos.add(documento);
            String cacheURL = DefaultConfigFacade.getInstance().getDefaultConfigInfo().getCacheURL();
            // The signature format is fixed here and is not taken from the request.
            FormatoAssinatura formato = FormatoAssinatura.CADES(AlgoritmoAssinatura.SHA1_RSA(true), false, true, true);
            Map<String, ResultadoAssinatura> resultados = CertificateListUtil.getAssinaturaServiceFacade().assinaConteudo(cacheURL, formato, documentos, certificadoSelecionado);

            // The result is looked up with the hash string as key. If no entry exists, resultado
            // is null and the next line throws, which is reported as ERRO_DESCONHECIDO.
            ResultadoAssinatura resultado = resultados.get(hash);
            Logger.info("Resultado assinado " + resultado.getAssinatura());
            
            // Base64 output is pure ASCII, so building the String with the default charset keeps
            // it unchanged.
            String assinaturaBase64 = new String(Base64.getEncoder().encode(resultado.getAssinatura()));
            response = new NativeMessageResponse<>(request.getId(), assinaturaBase64);

        } catch (AssinaturaDigitalException e) {
            response = new NativeMessageResponse<>(request.getId(),
                    new NativeException("Erro ao assinar. Verifique se seu token/smartcard está inserido.", NativeExceptionCodes.ERRO_OBJETO_ASSINATURA, e));
            Logger.error(e, "Erro na assinatura");

        } catch (PasswordCallbackCancelException ex) {
            // A cancelled PIN prompt gets its own code, USUARIO_CANCELOU_DIGITACAO_PIN, so the
            // client can tell it apart from a signing failure.
            response = new NativeMessageResponse<>(request.getId(),
                    new NativeException("O usuário cancelou a digitação do PIN", NativeExceptionCodes.USUARIO_CANCELOU_DIGITACAO_PIN, ex));
            Logger.error("Usuário cancelou a digitação do PIN");
        } catch (Exception e) {
            response = new NativeMessageResponse<>(request.getId(),
                    new NativeException("Erro ao assinar.", NativeExceptionCodes.ERRO_DESCONHECIDO, e));
            Logger.error(e, "erro desconhecido");
        }

        Logger.info("Processamento da mensagem concluído.");

        return response;
    }

    @Override
    public String getSupportedAction() {
        // Action key this service answers to.
        return "SIGNHASH";
    }

}
