package br.jus.trt3.ti.arch.assinador.web.common.business.webservice;

/**
 * Enumera as opções que podem ser aplicadas a um carimbo de tempo.
 *
 */
public enum AplicaCarimboDeTempo {
	/**
	 * Constant names are the values clients send over the web service; renaming one breaks them.
	 */
	SEMPRE,
	NUNCA,
	SE_DISPONIVEL;
}
