/*
 * Exclusive-use token entity shared between instances. It records whether the token is free, which
 * instance holds it and when it was allocated, and its id is the token type name.
 */
package br.jus.trt3.instancemanager.model;

import java.util.Date;
import java.util.Objects;

/**
 * Token de uso exclusivo entre as instâncias (TB_TOKEN).
 */
public class Token extends Entidade<String> {

	/** Nome do TokenType. */
	private String id;
	private Boolean livre;
	private String nativeInstanceID;
	private Date dataHoraAlocacao;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns a boxed value, so the result is null when livre was never set.
	 */
	public Boolean isLivre() {
		return livre;
	}

	public void setLivre(Boolean livre) {
		this.livre = livre;
	}

	public String getNativeInstanceID() {
		return nativeInstanceID;
	}

	public void setNativeInstanceID(String nativeInstanceID) {
		this.nativeInstanceID = nativeInstanceID;
	}

	public Date getDataHoraAlocacao() {
		return dataHoraAlocacao;
	}

	public void setDataHoraAlocacao(Date dataHoraAlocacao) {
		this.dataHoraAlocacao = dataHoraAlocacao;
	}

	/** Um token é o mesmo quando tem o mesmo id e a mesma instância. */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Token)) {
			return false;
		}
		Token other = (Token) obj;
		// livre and dataHoraAlocacao are ignored, so the same token owned by the same instance
		// compares equal whether it is free or allocated. Two tokens with null ids and null
		// instances are also equal.
		return Objects.equals(id, other.id) && Objects.equals(nativeInstanceID, other.nativeInstanceID);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields equals compares, which keeps equal tokens in the same hash
		// bucket.
		return Objects.hash(id, nativeInstanceID);
	}

	@Override
	public String toString() {
		return "Token [id=" + id + ", livre=" + livre + ", nativeInstanceID=" + nativeInstanceID
				+ ", dataHoraAlocacao=" + dataHoraAlocacao + "]";
	}
}
