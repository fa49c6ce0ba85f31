package br.jus.trt3.ti.arch.assinador.web.common.business.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Aplicação que pode utilizar um assinador.
 * 
 *
 */
@Entity
@Table(name="TB_APLICACAO")
public class Aplicacao implements Serializable {

	private static final long serialVersionUID = 13443436688L;

	/**
	 * No setters exist, so chave and nome are filled only by the persistence layer through field
	 * access.
	 */
	@Id
	@Column(name="CD_CHAVE", unique=true)
	private String chave;
	
	@Column(name="NM_NOME")
	private String nome;

	/**
	 * Retorna a chave da aplicação que identifica univocamente uma aplicação no sistema.
	 * @return
	 */
	public String getChave() {
		return chave;
	}

	/**
	 * Retorna nome da aplicação.
	 * @return
	 */
	public String getNome() {
		return nome;
	}
}
