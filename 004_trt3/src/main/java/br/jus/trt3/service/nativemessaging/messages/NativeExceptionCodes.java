package br.jus.trt3.service.nativemessaging.messages;

import br.jus.trt3.nativemessaging.messages.CommonNativeExceptionCodes;

/**
 * Codigos de Exception possiveis de serem retornados pela nativa
 * 
 *
 */
public class NativeExceptionCodes extends CommonNativeExceptionCodes {

	/**
	 * Codes are plain strings equal to their constant names, added to the inherited common codes.
	 */
	public static final String ERRO_UPDATE = "ERRO_UPDATE";

	/**
	 * Returned when the update token could not be obtained.
	 */
	public static final String ERRO_UPDATE_TOKEN_NOT_LOCKED = "ERRO_UPDATE_TOKEN_NOT_LOCKED";

}
