package br.jus.trt3.instancemanager.model;

/**
 * Classe que representa uma entidade do banco de dados
 *
 */
public abstract class Entidade<T> {
	
	/**
	 * método que retorna o Id da entidade
	 * @return
	 */
	public abstract T getId();
	
}
