package br.jus.trt3.assinatura.custom;

import br.jus.trt3.assinatura.api.lcr.LCR;
import br.jus.trt3.assinatura.api.lcr.LCRBuildException;
import br.jus.trt3.assinatura.api.lcr.LCRFactory;
import br.jus.trt3.assinatura.api.util.CodecUtil;
import br.jus.trt3.assinatura.api.util.LCRUtil;

import java.security.cert.X509CRL;

/**
 * TRT3:
 * <ul>
 * <li>personalizado para utilizar a classe de implementação Trt3LCR, que possui o acesso ao número da LCR.
 * <li>interpreta o conteúdo recebido como base64
 * </ul>
 */
public class Trt3LCRFactory implements LCRFactory
{

    /** instância única desta factory - padrão Singleton. */
    private static Trt3LCRFactory instance = null;

    /** Construtor. */
    private Trt3LCRFactory()
    {

    }

    /** Singleton Pattern: retorna a instância única. */
    public synchronized static Trt3LCRFactory getInstance()
    {
        // Synchronized, so concurrent first calls still create only one instance.
        if (null == instance) {
            instance = new Trt3LCRFactory();
        }
        return instance;
    }


    /**
     * {@inheritDoc}
     */
    public LCR buildLCR(X509CRL x509Crl) throws LCRBuildException
    {
        // The CRL is wrapped as Trt3LCR so the CRL number is reachable.
        return new Trt3LCR(x509Crl);
    }

    /**
     * {@inheritDoc}
     * Implementação TRT3: considera o conteúdo na base64.
     */
    public LCR buildLCR(byte[] base64) throws LCRBuildException
    {
        // Input must be Base64 text, not raw DER. Bytes are read with the platform charset, which
        // is enough for ASCII Base64.
        byte[] decoded = CodecUtil.fromBase64(new String(base64));
        X509CRL crl = LCRUtil.makeX509CRL(decoded);
        return new Trt3LCR(crl);
    }
}
