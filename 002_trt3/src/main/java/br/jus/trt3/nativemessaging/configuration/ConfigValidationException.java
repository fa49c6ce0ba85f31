package br.jus.trt3.nativemessaging.configuration;

/**
 * Configuração recebida da extensão é inválida; a mensagem vai ao usuário.
 */
public class ConfigValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigValidationException(String message) {
		super(message);
	}
}
