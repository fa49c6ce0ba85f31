/*
 * Checked exception that always carries the same fixed message and no cause.
 */
package br.jus.trt3.shodo.nativo.client.util.exception;

/**
 * Erro desconhecido.
 */
public class ErroDesconhecidoException extends Exception {

	public ErroDesconhecidoException() {
		super("Erro desconhecido");
	}

}
