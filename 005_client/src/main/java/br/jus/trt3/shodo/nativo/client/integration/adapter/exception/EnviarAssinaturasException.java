package br.jus.trt3.shodo.nativo.client.integration.adapter.exception;

/**
 * Erro ocorrido ao enviar assinaturas.
 * 
 * 
 */
public class EnviarAssinaturasException extends Exception {

    private static final long serialVersionUID = 158412043661441141L;

    /**
     * @param message - Mensagem de erro.
     */
    public EnviarAssinaturasException(String message) {
        super(message);
    }

    /**
     * @param message - Mensagem de erro.
     * @param cause - Causa raiz do erro.
     */
    public EnviarAssinaturasException(String message, Throwable cause) {
        // Keeps the cause chained so code that walks getCause() can still reach the root error and
        // its message.
        super(message, cause);
    }

}
