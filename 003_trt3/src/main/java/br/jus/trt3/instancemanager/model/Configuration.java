/*
 * Key/value configuration entity. getId returns chave, so the key is the entity id.
 */
package br.jus.trt3.instancemanager.model;

/**
 * Configuração chave/valor (TB_CONFIG).
 */
public class Configuration extends Entidade<String> {

	private String chave;
	private String valor;

	@Override
	public String getId() {
		return chave;
	}

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}
}
