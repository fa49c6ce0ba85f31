package br.jus.trt3.nativemessaging.messages;

/**
 * Shared error codes sent in the code field of NativeException.
 */
public class CommonNativeExceptionCodes {

    /**
     * Generic code for failures that have no more specific code of their own.
     */
    public static final String ERRO_DESCONHECIDO = "ERRO_DESCONHECIDO";
    /** Mensagem de erro quando o assinador recebe uma requisição com action 
     * que ele não tem capacidade de processar. */
    public static final String ACTION_DESCONHECIDA = "ACTION_DESCONHECIDA";
}
