package br.jus.trt3.ti.arch.assinador.web.common.business.vo;

import java.io.Serializable;

/**
 * Assinatura de um documento devolvida ao assinador web: o hash do documento e a assinatura CAdES em Base64.<br/>
 * Os nomes dos campos são as chaves do JSON enviado.
 */
public class DocumentoAssinado implements Serializable {

    private static final long serialVersionUID = -2307730139645470231L;

    private String hash;

    private String assinatura;

    public DocumentoAssinado() {
    }

    public DocumentoAssinado(String hash, String assinatura) {
        this.hash = hash;
        this.assinatura = assinatura;
    }

    public String getHash() {
        return hash;
    }

    public String getAssinatura() {
        return assinatura;
    }
}
