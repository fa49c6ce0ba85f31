/*
 * Running native instance entity. It holds an id, a creation time and a last keep-alive time, and
 * getId returns the id field as the entity key.
 */
package br.jus.trt3.instancemanager.model;

import java.util.Date;

/**
 * Instância do aplicativo nativo em execução (TB_NATIVE_INSTANCE).
 */
public class NativeInstance extends Entidade<String> {

	private String id;
	private Date dataHoraCriacao;
	private Date dataHoraLastKeepAlive;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Date getDataHoraCriacao() {
		return dataHoraCriacao;
	}

	public void setDataHoraCriacao(Date dataHoraCriacao) {
		this.dataHoraCriacao = dataHoraCriacao;
	}

	public Date getDataHoraLastKeepAlive() {
		return dataHoraLastKeepAlive;
	}

	public void setDataHoraLastKeepAlive(Date dataHoraLastKeepAlive) {
		this.dataHoraLastKeepAlive = dataHoraLastKeepAlive;
	}

	@Override
	public String toString() {
		// Unset dates print as "null", and set dates print through Date.toString.
		return "NativeInstance [id=" + id + ", dataHoraCriacao=" + dataHoraCriacao + ", dataHoraLastKeepAlive="
				+ dataHoraLastKeepAlive + "]";
	}
}
