/*
 * Lists the string error codes of the native messaging layer, each equal to its constant's name.
 * They extend the inherited set that provides ERRO_DESCONHECIDO, and getErrorCode maps a throwable
 * to one of them.
 */
package br.jus.trt3.nativemessaging.messages;

import java.net.MalformedURLException;

public class NativeExceptionCodes extends CommonNativeExceptionCodes {

    /**
     * Every value equals its constant's name, so a code received as text can be matched by
     * comparing it with these constants.
     */
    public static final String URL_MALFORMADA = "URL_MALFORMADA";
    public static final String ERRO_OBJETO_ASSINATURA = "ERRO_OBJETO_ASSINATURA";
    public static final String NENHUM_CERTIFICADO_ENCONTRADO = "NENHUM_CERTIFICADO_ENCONTRADO";
    public static final String NENHUM_ARQUIVO_SELECIONADO = "NENHUM_ARQUIVO_SELECIONADO";
    public static final String REQUEST_MALFORMADA = "REQUEST_MALFORMADA";
    public static final String NENHUM_CERTIFICADO_SELECIONADO = "NENHUM_CERTIFICADO_SELECIONADO";
    public static final String DRIVER_PKCS11_INVALIDO = "DRIVER_PKCS11_INVALIDO";
    public static final String USUARIO_CANCELOU_DIGITACAO_PIN = "USUARIO_CANCELOU_DIGITACAO_PIN";
    public static final String CERTIFICADO_CPF_DIFERENTE_SESSAO = "CERTIFICADO_CPF_DIFERENTE_SESSAO";
    public static final String ERRO_SERVER = "ERRO_SERVER";
    public static final String TOKEN_LOCK_ERROR = "TOKEN_LOCK_ERROR";

    /**
     * Only MalformedURLException gets a specific code. Any other throwable, null included, maps to
     * ERRO_DESCONHECIDO. None of the other codes is returned here.
     */
    public String getErrorCode(Throwable t) {
        // instanceof also matches subclasses of MalformedURLException.
        if (t instanceof MalformedURLException) {
            return URL_MALFORMADA;
        }
                
        return ERRO_DESCONHECIDO;
    }

}
