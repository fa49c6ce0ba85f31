package br.jus.trt3.ti.arch.assinador.web.common.business.exception;

/**
 * Exceção disparada em caso de erro na chamada ao assinador (web service)
 * 
 */
public class FalhaChamadaAssinadorWebServiceException extends RuntimeException {

	/**
	 * Unchecked, so it propagates without throws clauses; it carries no message or cause.
	 */
	private static final long serialVersionUID = 1112342334L;
}
