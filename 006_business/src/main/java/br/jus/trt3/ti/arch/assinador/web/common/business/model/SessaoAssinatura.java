package br.jus.trt3.ti.arch.assinador.web.common.business.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Sessão de assinatura é uma sessão na qual um ou mais documentos serão assinados.<br/>
 * Uma sessão de assinatura está associada a uma e somente uma aplicação que requira a assinatura de um
 * documento por determinado usuário.<br/>
 * Uma sessão de assinatura está associada a um e somente um usuário.<br/>
 * Uma sessão de assinatura possui N documentos, conforme definido pela aplicação agregadora.
 *
 */
@Entity
@Cacheable
@Table(name = "TB_SESSAO_ASSINATURA")
public class SessaoAssinatura implements Serializable {

    private static final long serialVersionUID = 138478347L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID_SESSAO_ASSINATURA")
    private Long id;

    @Column(name = "NR_IDENTIFICADOR_SESSAO")
    private String identificadorSessaoAssinatura;
    /**
     * Contribuinte participante da sessão
     */
    @Column(name = "NR_CPF")
    private String cpf;
    /**
     * Chave da aplicação que está solicitando a assinatura de um documento por um usuário
     */
    @Column(name = "NM_CHAVE_APLICACAO")
    private String chaveAplicacao;
    /**
     * Nome da aplicação que está solicitando a assinatura de um documento por um usuário
     */
    @Column(name = "NM_APLICACAO")
    private String nomeAplicacao;
    /**
     * Defaults to the moment the object is created; for a loaded entity the stored value replaces
     * it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DT_TIMESTAMP")
    private Date timestamp = Calendar.getInstance().getTime();
    @Embedded
    private ConfiguracaoSessaoAssinatura configuracaoSessaoAssinatura;
    /**
     * Lista de documentos componentes da sessão de assinatura
     */
    @OneToMany(fetch = FetchType.EAGER, orphanRemoval = true, cascade = {CascadeType.ALL})
    @JoinColumn(name = "ID_SESSAO_ASSINATURA")
    private Set<Documento> documentos = new HashSet<>();

    /**
     * Construtor padrão é necessário pela persistência
     */
    public SessaoAssinatura() {
    }

    /**
     * Cria uma nova sessão de assinatura.
     *
     * @param identificadorSessaoAssinatura identificador da sessão de assinatura
     * @param chaveAplicacao                chave da aplicação que está solicitando a assinatura do documento
     * @param nomeAplicacao                 nome da aplicação que está solicitando a assinatura do documento
     * @param cpf                           cpf do usuário solicitando a assinatura do documento
     */
    public SessaoAssinatura(String identificadorSessaoAssinatura,
            String chaveAplicacao,
            String nomeAplicacao,
            String cpf,
            ConfiguracaoSessaoAssinatura configuracaoSessaoAssinatura) {
        // Neither id nor timestamp is set here; id comes from the database identity column on
        // insert.
        this.identificadorSessaoAssinatura = identificadorSessaoAssinatura;
        this.chaveAplicacao = chaveAplicacao;
        this.nomeAplicacao = nomeAplicacao;
        this.cpf = cpf;
        this.configuracaoSessaoAssinatura = configuracaoSessaoAssinatura;
    }

    /**
     * Cria uma nova sessão de assinatura.
     *
     * @param identificadorSessaoAssinatura identificador da sessão de assinatura
     * @param chaveAplicacao                chave da aplicação que está solicitando a assinatura do documento
     * @param nomeAplicacao                 nome da aplicação que está solicitando a assinatura do documento
     * @param cpf                           cpf do usuário solicitando a assinatura do documento
     */
    public SessaoAssinatura(String identificadorSessaoAssinatura,
            String chaveAplicacao,
            String nomeAplicacao,
            String cpf,
            ConfiguracaoSessaoAssinatura configuracaoSessaoAssinatura,
            Set<Documento> documentos) {
        this(identificadorSessaoAssinatura, chaveAplicacao, nomeAplicacao, cpf, configuracaoSessaoAssinatura);
        // The given set is stored as is, not copied, so later changes by the caller affect this
        // session; null replaces the empty default.
        this.documentos = documentos;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCpf() {
        return cpf;
    }

    public ConfiguracaoSessaoAssinatura getConfiguracaoSessaoAssinatura() {
        return configuracaoSessaoAssinatura;
    }

    public void setConfiguracaoSessaoAssinatura(ConfiguracaoSessaoAssinatura configuracaoSessaoAssinatura) {
        this.configuracaoSessaoAssinatura = configuracaoSessaoAssinatura;
    }

    public Set<Documento> getDocumentos() {
        return documentos;
    }

    public void setDocumentos(Set<Documento> documentos) {
        this.documentos = documentos;
    }

    public String getIdentificadorSessaoAssinatura() {
        return identificadorSessaoAssinatura;
    }

    public void setIdentificadorSessaoAssinatura(String identificadorSessaoAssinatura) {
        this.identificadorSessaoAssinatura = identificadorSessaoAssinatura;
    }

    /**
     * Retorna a chave da aplicação que estão associada através da requisição de assinatura.
     *
     * @return
     */
    public String getChaveAplicacao() {
        return chaveAplicacao;
    }

    /**
     * Retorna o nome da aplicação que está iniciando a sessão.
     *
     * @return
     */
    public String getNomeAplicacao() {
        return nomeAplicacao;
    }

    public Date getTimestamp() {
            return timestamp;
    }

    public void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
    }

    /**
     * Equality uses only the generated id. Two unsaved sessions, both with a null id, compare
     * equal. The hash changes once the id is assigned, so an unsaved session placed in a hash set
     * may not be found after it is persisted.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SessaoAssinatura that = (SessaoAssinatura) o;
        return Objects.equals(id, that.id);
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 37 * hash + Objects.hashCode(this.id);
        return hash;
    }
}
