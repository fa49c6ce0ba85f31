/*
 * JPA entity mapped to TB_AMBIENTE_DESKTOP that stores one desktop environment record: a signing
 * session identifier, a CPF, a timestamp and a large text of environment data. Equality and
 * hashing use only the session identifier, so two records with the same identifier are equal
 * whatever their database id.
 */
package br.jus.trt3.ti.arch.assinador.web.common.business.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name="TB_AMBIENTE_DESKTOP")
public class AmbienteDesktop implements Serializable {
	
	private static final long serialVersionUID = 182365091863581203L;
		
	/**
	 * The database identity column assigns the id, so it stays null until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "ID_AMBIENTE_DESKTOP")
	private Long id;
	
	@Column(name="NR_IDENTIFICADOR_SESSAO")
	private String idSessaoAssinatura;
	
	@Column(name="NR_CPF")
	private String cpf;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name="DT_TIMESTAMP")
	private Date timestamp;
	
	@Lob
	@Column(name="CLB_DADOS_AMBIENTE")
	private String dadosAmbiente;

        

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getIdSessaoAssinatura() {
		return idSessaoAssinatura;
	}

	public void setIdSessaoAssinatura(String idSessaoAssinatura) {
		this.idSessaoAssinatura = idSessaoAssinatura;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

        public Date getTimestamp() {
                return timestamp;
        }

        public void setTimestamp(Date timestamp) {
                this.timestamp = timestamp;
        }
        
        public String getDadosAmbiente() {
                return dadosAmbiente;
        }
        
        public void setDadosAmbiente(String dadosAmbiente) {
                this.dadosAmbiente = dadosAmbiente;
        }
        
        
        @Override
    public int hashCode() {
        // The hash uses only idSessaoAssinatura, which keeps it consistent with equals; a null
        // identifier hashes to 0, giving 71 * 7 = 497.
        int hash = 7;
        hash = 71 * hash + Objects.hashCode(this.idSessaoAssinatura);
        return hash;
    }
        
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AmbienteDesktop other = (AmbienteDesktop) obj;
        // Objects.equals treats two null identifiers as equal, so two records without a session
        // identifier compare equal.
        if (!Objects.equals(this.idSessaoAssinatura, other.idSessaoAssinatura)) {
            return false;
        }
        return true;
    }
	
}
