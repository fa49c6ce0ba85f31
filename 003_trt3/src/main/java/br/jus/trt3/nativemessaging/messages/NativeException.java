package br.jus.trt3.nativemessaging.messages;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Exceção criada para ocasiões nas quais não é possível processar uma determinada
 * requisição.
 * 
 */
public class NativeException{

	/** Mensagem orientada ao usuário final, explicando o ocorrido. */
	protected String userMessage;
	/** Detalhes do erro ocorrido. Pode incluir um stack trace. */
	protected String completeMessage;
	/** Origem da exceção. */
	protected String origin = "native";
	/** Código para identificação da exceção. */
	protected String code;

	/**
	 * Leaves messages and code null; origin keeps its default "native".
	 */
	public NativeException() {
		super();
	}

	/**
	 * Construtor genérico para uso em exceções das quais não deseja-se mostrar 
	 * detalhes para o usuário.
	 * @param message
	 * @param code
	 */
	public NativeException(String message, String code) {
		// The same text goes to the user and to the detail field, so no extra detail is hidden
		// from the user.
		this(message, message, code);
	}

	/**
	 * Construtor com mensagem para o usuário e mensagem completa separadas.
	 * @param userMessage
	 * @param completeMessage
	 * @param code
	 */
	public NativeException(String userMessage, String completeMessage, String code) {
		super();
		this.userMessage = userMessage;
		this.completeMessage = completeMessage;
		this.code = code;
	}


	/**
	 * The only constructor that replaces the default origin "native".
	 */
	public NativeException(String userMessage, String completeMessage, String origin,
			String code) {
		super();
		this.userMessage = userMessage;
		this.completeMessage = completeMessage;
		this.origin = origin;
		this.code = code;
	}

	/**
	 * Construtor para exceções com Throwable. Serão repassadas para o cliente 
	 * todas as informações da origem da exceção.
	 * @param message
	 * @param code
	 * @param throwable
	 */
	public NativeException(String message, String code, Throwable throwable) {
		// The detail field holds the full stack trace of throwable, while the user only gets
		// message.
		this(message, ExceptionUtils.getStackTrace(throwable), code);
	}

	/**
	 * @return the userMessage
	 */
	public String getUserMessage() {
		return userMessage;
	}

	/**
	 * @param userMessage the userMessage to set
	 */
	public void setUserMessage(String userMessage) {
		this.userMessage = userMessage;
	}

	/**
	 * @return the completeMessage
	 */
	public String getCompleteMessage() {
		return completeMessage;
	}

	/**
	 * @param completeMessage the completeMessage to set
	 */
	public void setCompleteMessage(String completeMessage) {
		this.completeMessage = completeMessage;
	}

	/**
	 * @return the origin
	 */
	public String getOrigin() {
		return origin;
	}

	/**
	 * @param origin the origin to set
	 */
	public void setOrigin(String origin) {
		this.origin = origin;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}

	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}


}
