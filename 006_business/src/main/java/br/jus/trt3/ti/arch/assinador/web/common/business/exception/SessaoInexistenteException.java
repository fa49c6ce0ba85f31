/*
 * Checked exception carrying the id of a signing session that does not exist; getMessage formats
 * that id into its text.
 */
package br.jus.trt3.ti.arch.assinador.web.common.business.exception;

public class SessaoInexistenteException extends Exception {

	private static final long serialVersionUID = -4901250636078665405L;

	private String idSessaoAssinatura;
	
	public SessaoInexistenteException(String idSessaoAssinatura) {
		this.idSessaoAssinatura = idSessaoAssinatura;
	}

	@Override
	public String getMessage() {
		return String.format("A sessão de assinatura %s não existe", this.idSessaoAssinatura);
	}
}
