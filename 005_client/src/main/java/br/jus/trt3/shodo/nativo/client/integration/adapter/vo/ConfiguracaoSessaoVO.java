package br.jus.trt3.shodo.nativo.client.integration.adapter.vo;

/**
 * Container de parâmetros de configuração a serem utilizados pelo Assinador.
 * 
 * 
 */
public class ConfiguracaoSessaoVO {

    /** Referência ao nome do sistema que irá interagir com o sistema Shodó */
    private String nomeAplicacao;

    /** Referência ao CPF do usuário utilizado para a sessão de assinatura */
    private String cpf;

    /** Timeout para realização da conexão. Enviada em milisegundos. */
    private int connectionTimeout;

    /** Timeout para leitura dos dados. Enviada em milisegundos. */
    private int readTimeout;

    /** Número de tentativas em caso de erros para utilizar o serviço PDDE */
    private int pddeRetries;

    /** URL do serviço de cache de assinaturas */
    private String urlServicoCache;

    /** Representação textual do algoritmo utilizado para a assinatura do hash */
    private String algoritmo;

    /** Representação textual da visão de negócio desejada para aplicar o carimbo de tempo */
    private String aplicaCarimboDeTempo;

    /** Representação textual da visão de negócio desejada para a data de referência */
    private String fonteDataReferencia;

    /** TRUE caso a assinatura seja a de hash. FALSE caso a assinatura seja a do arquivo */
    private boolean isAssinaHash;

    /**
     * Obtém o nome do sistema que irá interagir com o sistema Shodó.
     * 
     * @return O nome.
     */
    public String getNomeAplicacao() {
        // Every field keeps its Java default until set: null for the strings, zero for the numbers
        // and false for isAssinaHash, so an untouched VO describes file signing with zero
        // timeouts.
        return nomeAplicacao;
    }

    /**
     * Define o nome do sistema que irá interagir com o sistema Shodó.
     * 
     * @param nomeAplicacao - O nome.
     */
    public void setNomeAplicacao(String nomeAplicacao) {
        this.nomeAplicacao = nomeAplicacao;
    }

    /**
     * Obtém o CPF do usuário utilizado para a sessão de assinatura.
     * 
     * @return O CPF.
     */
    public String getCpf() {
        return cpf;
    }

    /**
     * Define o CPF do usuário utilizado para a sessão de assinatura.
     * 
     * @param cpf - O CPF.
     */
    public void setCpf(String cpf) {
        // Stored exactly as given, with no format check or trimming.
        this.cpf = cpf;
    }

    /**
     * Obtém o timeout para realização da conexão. Enviada em milisegundos.
     * 
     * @return O timeout.
     */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Define o timeout para realização da conexão. Enviada em milisegundos.
     * 
     * @param connectionTimeout - O timeout.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        // No range check is made, so zero or negative values are kept; the unit is milliseconds,
        // so 30 seconds is 30000.
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Obtém o timeout para leitura dos dados. Enviada em milisegundos.
     * 
     * @return O timeout.
     */
    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Define o timeout para leitura dos dados. Enviada em milisegundos.
     * 
     * @param readTimeout - O timeout.
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Obtém o número de tentativas em caso de erros para utilizar o serviço PDDE.
     * 
     * @return O número.
     */
    public int getPddeRetries() {
        return pddeRetries;
    }

    /**
     * Define o número de tentativas em caso de erros para utilizar o serviço PDDE.
     * 
     * @param pddeRetries - O número.
     */
    public void setPddeRetries(int pddeRetries) {
        // Kept as given; no minimum is enforced, so zero or a negative count is accepted.
        this.pddeRetries = pddeRetries;
    }

    /**
     * Obtém a URL do serviço de cache de assinaturas.
     * 
     * @return A URL.
     */
    public String getUrlServicoCache() {
        return urlServicoCache;
    }

    /**
     * Define a URL do serviço de cache de assinaturas.
     * 
     * @param urlServicoCache - A URL.
     */
    public void setUrlServicoCache(String urlServicoCache) {
        this.urlServicoCache = urlServicoCache;
    }

    /**
     * Obtém a representação textual do algoritmo utilizado para a assinatura do hash.
     * 
     * @return A representação textual.
     */
    public String getAlgoritmo() {
        return algoritmo;
    }

    /**
     * Define a representação textual do algoritmo utilizado para a assinatura do hash.
     * 
     * @param algoritmo - A representação textual.
     */
    public void setAlgoritmo(String algoritmo) {
        this.algoritmo = algoritmo;
    }

    /**
     * Obtém a representação textual da visão de negócio desejada para aplicar o carimbo de tempo.
     * 
     * @return A representação textual.
     */
    public String getAplicaCarimboDeTempo() {
        return aplicaCarimboDeTempo;
    }

    /**
     * Define a representação textual da visão de negócio desejada para aplicar o carimbo de tempo.
     * 
     * @param aplicaCarimboDeTempo - A representação textual.
     */
    public void setAplicaCarimboDeTempo(String aplicaCarimboDeTempo) {
        // Kept as text here, while ConfiguracaoSessaoAssinatura holds this setting as an
        // AplicaCarimboDeTempo value, so moving between the two needs a conversion this class does
        // not do.
        this.aplicaCarimboDeTempo = aplicaCarimboDeTempo;
    }

    /**
     * Obtém a representação textual da visão de negócio desejada para a data de referência.
     * 
     * @return A representação textual.
     */
    public String getFonteDataReferencia() {
        return fonteDataReferencia;
    }

    /**
     * Define a representação textual da visão de negócio desejada para a data de referência.
     * 
     * @param fonteDataReferencia - A representação textual.
     */
    public void setFonteDataReferencia(String fonteDataReferencia) {
        // Also plain text here; ConfiguracaoSessaoAssinatura holds it as a FonteDataReferencia
        // value.
        this.fonteDataReferencia = fonteDataReferencia;
    }

    /**
     * Verifica se a assinatura é a do hash ou a do arquivo.
     * 
     * @return TRUE caso a assinatura seja a de hash. FALSE caso a assinatura seja a do arquivo.
     */
    public boolean isAssinaHash() {
        return isAssinaHash;
    }

    /**
     * Define se a assinatura é a do hash ou a do arquivo.
     * 
     * @param isAssinaHash - TRUE caso a assinatura seja a de hash. FALSE caso a assinatura seja a do arquivo.
     */
    public void setAssinaHash(boolean isAssinaHash) {
        // Following the JavaBeans rule for booleans, the getter is isAssinaHash() and this setter
        // drops the is prefix, so the bean property is assinaHash, not isAssinaHash.
        this.isAssinaHash = isAssinaHash;
    }

    @Override
    public String toString() {
        // Lists every field, the CPF and cache URL included, in plain text, so anything that logs
        // this string records the CPF as well.
        return "ConfiguracaoSessaoVO [nomeAplicacao=" + nomeAplicacao + ", cpf=" + cpf + ", connectionTimeout="
                + connectionTimeout + ", readTimeout=" + readTimeout + ", pddeRetries=" + pddeRetries
                + ", urlServicoCache=" + urlServicoCache + ", algoritmo=" + algoritmo + ", aplicaCarimboDeTempo="
                + aplicaCarimboDeTempo + ", fonteDataReferencia=" + fonteDataReferencia + ", isAssinaHash="
                + isAssinaHash + "]";
    }

}
