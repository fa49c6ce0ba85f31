package br.jus.trt3.ti.arch.assinador.web.common.business.model;

import br.jus.trt3.assinatura.api.AlgoritmoAssinatura;
import br.jus.trt3.ti.arch.assinador.web.common.business.webservice.AplicaCarimboDeTempo;
import br.jus.trt3.ti.arch.assinador.web.common.business.webservice.FonteDataReferencia;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Transient;

/**
 * Configuração para uma sessão de assinatura.
 */
@Embeddable
public class ConfiguracaoSessaoAssinatura implements Serializable {

	/**
	 * Not persisted; only its digest name and hash flag are stored, and the object is rebuilt from
	 * those two columns.
	 */
	@Transient
	private AlgoritmoAssinatura algoritmo;

	@Transient
	private static final long serialVersionUID = 11114449864L;

	@Column(name="NR_CONNECTION_TIMEOUT")
	private int connectionTimeout;

	@Column(name="NR_READ_TIMEOUT")
	private int readTimeout;

	@Column(name="NM_ALGORITMO")
	private String nomeAlgoritmo;

	@Column(name="FL_ALGORITMO_IS_ASSINAHASH")
	private Boolean isAssinaHashAlgoritmo;

	@Enumerated(EnumType.STRING)
	@Column(name="ST_APLICA_CARIMBO_TEMPO")
	private AplicaCarimboDeTempo aplicaCarimboDeTempo;

	@Column(name="ST_FONTE_DATA_REFERENCIA")
	@Enumerated(EnumType.STRING)
	private FonteDataReferencia fonteDataReferencia;

	/**
	 * Contrutor padrão.
	 */
	public ConfiguracaoSessaoAssinatura() {
		// Connection timeout 1*60*1000 = 60000 and read timeout 90*1000 = 90000, the same defaults
		// used by the shorter constructors.
		this(1*60*1000, 90*1000, AlgoritmoAssinatura.SHA1_RSA(true));
		// Ficam só as colunas: a persistência as preenche depois deste construtor, e getAlgoritmo
		// refaz o algoritmo a partir delas.
		this.algoritmo = null;
	}

	/**
	 *
	 * @param algoritmo algoritmo a ser utilizado para assinar uma mensagem.
	 */
	public ConfiguracaoSessaoAssinatura(AlgoritmoAssinatura algoritmo) {
		this(1*60*1000, 90*1000, algoritmo);
	}

	/**
	 *
	 * @param algoritmo algoritmo a ser utilizado para assinar uma mensagem.
	 * @param aplicaCarimboDeTempo
	 * @param fonteDataReferencia
	 */
	public ConfiguracaoSessaoAssinatura(AlgoritmoAssinatura algoritmo, AplicaCarimboDeTempo aplicaCarimboDeTempo, FonteDataReferencia fonteDataReferencia) {
		this(1*60*1000, 90*1000, algoritmo, aplicaCarimboDeTempo, fonteDataReferencia);
	}

	/**
	 *
	 * @param connectionTimeout timeout de conexão
	 * @param readTimeout timeout de operação
	 * @param algoritmo algoritmo a ser utilizado para assinar uma mensagem.
	 */
	public ConfiguracaoSessaoAssinatura(int connectionTimeout, int readTimeout, AlgoritmoAssinatura algoritmo) {
            // When not given, the timestamp policy is SE_DISPONIVEL and the reference date source
            // is MELHOR_ESFORCO.
            this(connectionTimeout, readTimeout, algoritmo, AplicaCarimboDeTempo.SE_DISPONIVEL, FonteDataReferencia.MELHOR_ESFORCO);
	}

	/**
	 * 
	 * @param connectionTimeout
	 * @param readTimeout
	 * @param algoritmo
	 * @param aplicaCarimboDeTempo
	 * @param fonteDataReferencia 
	 */
	public ConfiguracaoSessaoAssinatura(int connectionTimeout, int readTimeout, AlgoritmoAssinatura algoritmo, AplicaCarimboDeTempo aplicaCarimboDeTempo, FonteDataReferencia fonteDataReferencia) {
		this.connectionTimeout = connectionTimeout;
		this.readTimeout = readTimeout;
		this.algoritmo = algoritmo;
		// algoritmo must not be null here or the name lookup throws NullPointerException.
		this.nomeAlgoritmo = algoritmo.getNome().getDigestName();
		this.isAssinaHashAlgoritmo = this.algoritmo.isAssinarHash();
		this.aplicaCarimboDeTempo = aplicaCarimboDeTempo;
		this.fonteDataReferencia = fonteDataReferencia;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public AlgoritmoAssinatura getAlgoritmo() {
		// After loading from the database only the two columns are set, so the algorithm is
		// rebuilt on first access. If creation fails, the error is ignored and null is returned.
		if (this.algoritmo == null && this.nomeAlgoritmo !=null && this.isAssinaHashAlgoritmo != null) {
			try {
				this.algoritmo = AlgoritmoAssinatura.newInstance(nomeAlgoritmo, isAssinaHashAlgoritmo);
			} catch (Exception ignore) {}
		}
		return algoritmo;
	}

	public void setAlgoritmo(AlgoritmoAssinatura algoritmo) {
		this.algoritmo = algoritmo;
		// algoritmo must not be null; both persisted columns are kept in step with it.
		this.nomeAlgoritmo = algoritmo.getNome().getDigestName();
		this.isAssinaHashAlgoritmo = algoritmo.isAssinarHash();
	}

	public String getNomeAlgoritmo() {
		return nomeAlgoritmo;
	}

	/**
	 * Rebuilds the algorithm once both name and flag are present, so the order in which they are
	 * set does not matter. If creation throws, the error is ignored and algoritmo keeps its
	 * previous value.
	 */
	public void setNomeAlgoritmo(String nomeAlgoritmo) {
		this.nomeAlgoritmo = nomeAlgoritmo;
		if (this.nomeAlgoritmo !=null && this.isAssinaHashAlgoritmo != null) {
			try {
				this.algoritmo = AlgoritmoAssinatura.newInstance(this.nomeAlgoritmo, this.isAssinaHashAlgoritmo);
			} catch (Exception ignore) {}
		}
	}

	public Boolean getIsAssinaHashAlgoritmo() {
		return isAssinaHashAlgoritmo;
	}

	/**
	 * Same rebuild as in setNomeAlgoritmo, for when the flag arrives after the name.
	 */
	public void setIsAssinaHashAlgoritmo(Boolean isAssinaHashAlgoritmo) {
		this.isAssinaHashAlgoritmo = isAssinaHashAlgoritmo;
		if (this.nomeAlgoritmo !=null && this.isAssinaHashAlgoritmo != null) {
			try {
				this.algoritmo = AlgoritmoAssinatura.newInstance(nomeAlgoritmo, this.isAssinaHashAlgoritmo);
			} catch (Exception ignore) {}
		}
	}

	/**
	 * Indica se deve ser aplicado carimbo de tempo da TSA (Time Stamp Authority) ao documento assinado.
	 *
	 * @return
	 */
	public AplicaCarimboDeTempo getAplicaCarimboDeTempo() {
		return aplicaCarimboDeTempo;
	}

	/**
	 * Define se deve ser aplicado carimbo de tempo da TSA (Time Stamp Authority) ao documento assinado.
	 * @param aplicaCarimboDeTempo
	 */
	public void setAplicaCarimboDeTempo(AplicaCarimboDeTempo aplicaCarimboDeTempo) {
		this.aplicaCarimboDeTempo = aplicaCarimboDeTempo;
	}

	/**
	 * Indica a origem da data/hora que será utilizada para montar o atributo signing-time.
	 *
	 * @return
	 */
	public FonteDataReferencia getFonteDataReferencia() {
		return fonteDataReferencia;
	}

	/**
	 * Define a origem da data/hora que será utilizada para montar o atributo signing-time.
	 * @param fonteDataReferencia
	 */
	public void setFonteDataReferencia(FonteDataReferencia fonteDataReferencia) {
		this.fonteDataReferencia = fonteDataReferencia;
	}
}
