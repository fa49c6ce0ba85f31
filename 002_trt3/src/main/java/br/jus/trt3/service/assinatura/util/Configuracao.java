/*
 * Immutable bundle of signing-session settings: the constructor assigns every field once and each
 * getter returns its field unchanged, with no validation or defaults applied. Nothing here checks
 * the values, so any check on nulls, empty strings or negative numbers must happen in the caller.
 */
package br.jus.trt3.service.assinatura.util;

import br.jus.trt3.assinatura.api.FonteDataReferencia;

public class Configuracao {

    private final String nomeAplicacao,
            idSessaoAssinatura,
            cpf,
            assinadorWebUrl,
            password;
    private final boolean aplicarCarimboDeTempo,
            usarCryptoApiNoWindows;
    private final FonteDataReferencia fonteDataReferencia;
    /**
     * Passed through as given; the class sets no unit or range for these numbers.
     */
    private final int connectionTimeout,
            readTimeout,
            pddeRetries;

    /**
     * Argument order differs from field declaration order: the two booleans sit between
     * idSessaoAssinatura and cpf, and password comes last after pddeRetries, so positional callers
     * must follow this signature; swapping two adjacent Strings or ints still compiles.
     */
    public Configuracao(String nomeAplicacao, String idSessaoAssinatura, boolean aplicarCarimboDeTempo, boolean usarCryptoApiNoWindows, String cpf, String assinadorWebUrl, FonteDataReferencia fonteDataReferencia, int connectionTimeout, int readTimeout, int pddeRetries, String password) {
        this.nomeAplicacao = nomeAplicacao;
        this.idSessaoAssinatura = idSessaoAssinatura;
        this.aplicarCarimboDeTempo = aplicarCarimboDeTempo;
        this.usarCryptoApiNoWindows = usarCryptoApiNoWindows;
        this.cpf = cpf;
        this.assinadorWebUrl = assinadorWebUrl;
        this.fonteDataReferencia = fonteDataReferencia;
        this.connectionTimeout = connectionTimeout;
        this.readTimeout = readTimeout;
        this.pddeRetries = pddeRetries;
        this.password = password;
    }

    public String getNomeAplicacao() {
        return nomeAplicacao;
    }

    public String getIdSessaoAssinatura() {
        return idSessaoAssinatura;
    }

    public boolean isAplicarCarimboDeTempo() {
        return aplicarCarimboDeTempo;
    }

    public boolean isUsarCryptoApiNoWindows() {
        return usarCryptoApiNoWindows;
    }

    public String getCpf() {
        return cpf;
    }

    public String getAssinadorWebUrl() {
        return assinadorWebUrl;
    }

    public FonteDataReferencia getFonteDataReferencia() {
        return fonteDataReferencia;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public int getPddeRetries() {
        return pddeRetries;
    }

    public String getPassword() {
        return password;
    }
}
