package br.jus.trt3.shodo.nativo.client.model;

import br.jus.trt3.assinatura.api.AplicaCarimboDeTempo;
import br.jus.trt3.assinatura.api.FonteDataReferencia;

/**
 * Container de parâmetros de configuração a serem utilizados pelo Assinador.
 * 
 * 
 */
public class ConfiguracaoSessaoAssinatura {

    /** Identificador da sessão utilizado pelo assinador */
    private final String idSessaoAssinatura;

    /** URL do serviço do Assinador web */
    private final String assinadorWebUrl;

    /** URL do serviço de cache de assinaturas */
    private final String servicoCacheUrl;

    /** Referência ao nome do sistema que irá interagir com o sistema Shodó */
    private final String nomeAplicacao;

    /** Referência ao CPF do usuário utilizado para a sessão de assinatura */
    private final String cpf;

    /** Timeout para realização da conexão. Enviada em milisegundos. */
    private final int connectionTimeout;

    /** Timeout para leitura dos dados. Enviada em milisegundos. */
    private final int readTimeout;

    /** Número de tentativas em caso de erros para utilizar o serviço PDDE */
    private final int pddeRetries;

    /** Representação textual do algoritmo utilizado para a assinatura do hash */
    private final String algoritmo;

    /** Visão de negócio desejada para aplicar o carimbo de tempo */
    private final AplicaCarimboDeTempo aplicaCarimboDeTempo;

    /** Visão de negócio desejada para a data de referência */
    private final FonteDataReferencia fonteDataReferencia;

    /** TRUE caso a assinatura seja a de hash. FALSE caso a assinatura seja a do arquivo */
    private final boolean isAssinaHash;

    /**
     * Construtor.
     * 
     * @param idSessaoAssinatura - Identificador dessa sessão fornecido pelo Assinador.
     * @param assinadorWebUrl - URL do serviço do Assinador web.
     * @param servicoCacheUrl - URL do serviço de cache de assinaturas.
     * @param nomeAplicacao - Nome da aplicação cliente.
     * @param cpf - CPF do usuário utilizado para comunicação com o serviço de assinatura.
     * @param connectionTimeout - Timeout de conexão em milisegundos.
     * @param readTimeout - Timeout de leitura em milisegundos.
     * @param pddeRetries - Número de tentativas a serem utilizadas pelo serviço PDDE, em caso de falhas.
     * @param algoritmo - Algoritmo utilizado para assinatura do hash.
     * @param aplicaCarimboDeTempo - Apresenta a visão de negócio do timestamp.
     * @param fonteDataReferencia - Apresenta a visão de negócio da fonte de data de referência.
     * @param isAssinaHash - TRUE caso seja assinatura de hash. FALSE caso seja assinatura de arquivo.
     */
    public ConfiguracaoSessaoAssinatura(String idSessaoAssinatura, String assinadorWebUrl, String servicoCacheUrl,
            String nomeAplicacao, String cpf, int connectionTimeout, int readTimeout, int pddeRetries,
            String algoritmo, AplicaCarimboDeTempo aplicaCarimboDeTempo, FonteDataReferencia fonteDataReferencia,
            boolean isAssinaHash) {
        // The first five parameters are all Strings, so swapping two of them in a call still
        // compiles; callers must keep the declared order: session id, signer URL, cache URL,
        // application name, CPF.
        this.idSessaoAssinatura = idSessaoAssinatura;
        this.assinadorWebUrl = assinadorWebUrl;
        this.servicoCacheUrl = servicoCacheUrl;
        this.nomeAplicacao = nomeAplicacao;
        this.cpf = cpf;
        // Both timeouts are copied unchecked and are in milliseconds, so zero or negative values
        // reach whatever reads them.
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.pddeRetries = pddeRetries;
        // Unlike the next two settings, the algorithm stays plain text, as in
        // ConfiguracaoSessaoVO.
        this.algoritmo = algoritmo;
        // No null check: a missing timestamp or reference-date setting is stored as null and
        // returned as such by its getter.
        this.aplicaCarimboDeTempo = aplicaCarimboDeTempo;
        this.fonteDataReferencia = fonteDataReferencia;
        this.isAssinaHash = isAssinaHash;
    }

    /**
     * Obtém o identificador dessa sessão fornecido pelo Assinador.
     * 
     * @return O identificador.
     */
    public String getIdSessaoAssinatura() {
        // All fields are final and set once in the constructor, with no setters, so changing a
        // setting means building a new instance.
        return idSessaoAssinatura;
    }

    /**
     * Obtém a URL do serviço do Assinador web.
     * 
     * @return A URL.
     */
    public String getAssinadorWebUrl() {
        return assinadorWebUrl;
    }

    /**
     * Obtém a URL do serviço de cache de assinaturas.
     * 
     * @return A URL.
     */
    public String getServicoCacheUrl() {
        return servicoCacheUrl;
    }

    /**
     * Obtém o nome da aplicação cliente.
     * 
     * @return O nome.
     */
    public String getNomeAplicacao() {
        return nomeAplicacao;
    }

    /**
     * Obtém o CPF do usuário utilizado para comunicação com o serviço de assinatura.
     * 
     * @return O CPF.
     */
    public String getCpf() {
        // The error classes read this for their labels and context maps; a null CPF prints as the
        // text null in the HTML labels.
        return cpf;
    }

    /**
     * Obtém o timeout de conexão em milisegundos.
     * 
     * @return O timeout.
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Obtém o timeout de leitura em milisegundos.
     * 
     * @return O timeout.
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Obtém o número de tentativas a serem utilizadas pelo serviço PDDE, em caso de falhas.
     * 
     * @return O número.
     */
    public int getPddeRetries() {
        return pddeRetries;
    }

    /**
     * Obtém o algoritmo utilizado para assinatura do hash.
     * 
     * @return O algoritmo.
     */
    public String getAlgoritmo() {
        return algoritmo;
    }

    /**
     * Obtém a visão de negócio do timestamp.
     * 
     * @return A visão de negócio.
     */
    public AplicaCarimboDeTempo getAplicaCarimboDeTempo() {
        return aplicaCarimboDeTempo;
    }

    /**
     * Obtém a visão de negócio da fonte de data de referência.
     * 
     * @return A visão de negócio.
     */
    public FonteDataReferencia getFonteDataReferencia() {
        return fonteDataReferencia;
    }

    /**
     * Verifica se a assinatura é a do hash ou a do arquivo.
     * 
     * @return TRUE caso a assinatura seja a de hash. FALSE caso a assinatura seja a do arquivo.
     */
    public boolean isAssinaHash() {
        // A plain boolean, so there is no unset state: false always means file signing.
        return isAssinaHash;
    }

    @Override
    public String toString() {
        // Prints every field, the CPF included, in plain text, so logging this string records the
        // CPF.
        return "ConfiguracaoSessaoAssinatura [idSessaoAssinatura=" + idSessaoAssinatura + ", assinadorWebUrl="
                + assinadorWebUrl + ", servicoCacheUrl=" + servicoCacheUrl + ", nomeAplicacao=" + nomeAplicacao
                + ", cpf=" + cpf + ", connectionTimeout=" + connectionTimeout + ", readTimeout=" + readTimeout
                + ", pddeRetries=" + pddeRetries + ", algoritmo=" + algoritmo + ", aplicaCarimboDeTempo="
                + aplicaCarimboDeTempo + ", fonteDataReferencia=" + fonteDataReferencia + ", isAssinaHash="
                + isAssinaHash + "]";
    }

}
