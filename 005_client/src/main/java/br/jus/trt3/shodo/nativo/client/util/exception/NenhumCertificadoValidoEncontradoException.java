/*
 * Signing-layer exception that also holds the certificates that were found despite none being
 * accepted.
 */
package br.jus.trt3.shodo.nativo.client.util.exception;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.Certificado;

import java.util.List;

public class NenhumCertificadoValidoEncontradoException extends AssinaturaDigitalException {

	private final List<Certificado> certificadosEncontrados;

	public NenhumCertificadoValidoEncontradoException(List<Certificado> certsEncontrados) {
		// The list is stored by reference without a copy or null check, so later changes to it
		// show through the getter.
		this.certificadosEncontrados = certsEncontrados;
	}

	public List<Certificado> getCertificadosEncontrados() {
		return certificadosEncontrados;
	}
}
