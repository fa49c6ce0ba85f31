/*
 * Wraps a failure from setting up the signing service as an AssinaturaDigitalException, keeping
 * the original throwable as its cause.
 */
package br.jus.trt3.shodo.nativo.client.util.exception;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;

public class InicializacaoServicoAssinaturaException extends AssinaturaDigitalException {

	public InicializacaoServicoAssinaturaException(Throwable cause) {
		super(cause);
	}
}
