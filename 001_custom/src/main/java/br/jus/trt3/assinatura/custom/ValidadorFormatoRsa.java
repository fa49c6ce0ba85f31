/*
 * Implements ValidadorFormato around a signature service and a public key that stay fixed once
 * built. The key comes either straight from the caller or from a Certificado's X.509 form. Each
 * validation and analysis entry point takes content and signature bytes, and two also take a
 * reference date.
 */
package br.jus.trt3.assinatura.custom;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.AssinaturaDigitalService;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.PacoteAssinaturas;
import br.jus.trt3.assinatura.api.Status;
import br.jus.trt3.assinatura.api.ValidadorFormato;

import java.security.PublicKey;
import java.util.Date;

public class ValidadorFormatoRsa implements ValidadorFormato {

    private final AssinaturaDigitalService servico;
    /**
     * Set once in a constructor and never reassigned, so every call on one instance checks against
     * the same key.
     */
    private final PublicKey chavePublica;

    public ValidadorFormatoRsa(AssinaturaDigitalService servico, Certificado certificado) {
        this.servico = servico;
        // Reads the key through getX509Certificate(), so the certificate must already carry its
        // X.509 form when the validator is built.
        this.chavePublica = certificado.getX509Certificate().getPublicKey();
    }

    /**
     * For callers that hold only a key: it is stored as given and needs no certificate.
     */
    public ValidadorFormatoRsa(AssinaturaDigitalService servico, PublicKey chavePublica) {
        this.servico = servico;
        this.chavePublica = chavePublica;
    }

    public Status validaAssinatura(byte[] conteudo, byte[] assinatura) throws AssinaturaDigitalException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Status validaAssinatura(byte[] conteudo, byte[] assinatura, Date dataReferencia) throws AssinaturaDigitalException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public PacoteAssinaturas analisaAssinatura(byte[] conteudo, byte[] assinatura) throws AssinaturaDigitalException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public PacoteAssinaturas analisaAssinatura(byte[] conteudo, byte[] assinatura, Date dataReferencia) throws AssinaturaDigitalException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
