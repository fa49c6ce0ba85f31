package br.jus.trt3.ti.arch.assinador.web.common.business.model;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Documento de uma sessão de assinatura: uma descrição e o hash (SHA-1 em hexadecimal) que o assinador assina.<br/>
 * Os nomes dos campos são as chaves do JSON trocado com o assinador desktop.
 */
@Entity
@Table(name = "TB_DOCUMENTO")
public class Documento implements Serializable {

    private static final long serialVersionUID = 4172093470913311735L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID_DOCUMENTO")
    private Long id;

    @Column(name = "NM_DESCRICAO")
    private String descricao;

    @Column(name = "CD_HASH")
    private String hash;

    /**
     * Construtor padrão é necessário pela persistência
     */
    public Documento() {
    }

    public Documento(String descricao, String hash) {
        this.descricao = descricao;
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Equality and hash use only the document hash, so a session holds each hash once.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.hash);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        return Objects.equals(this.hash, ((Documento) obj).hash);
    }

    @Override
    public String toString() {
        return "Documento [descricao=" + descricao + ", hash=" + hash + "]";
    }
}
