/*
 * Holds the FormatoAssinatura it was built with, for the GeradorAssinatura contract.
 */
package br.jus.trt3.assinatura.custom;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.FormatoAssinatura;
import br.jus.trt3.assinatura.api.cadeia.CadeiaCertificados;
import br.jus.trt3.assinatura.api.lcr.LCR;

import java.security.PrivateKey;
import java.util.List;

public class Trt3GeradorPuro implements GeradorAssinatura
{
    private final FormatoAssinatura formato;

    /**
     * Package-private, so only classes in this package can create it.
     */
    Trt3GeradorPuro(FormatoAssinatura formato)
    {
        this.formato = formato;
    }

    @Override
    public byte[] geraAssinatura(Certificado certificado, PrivateKey chavePrivada, CadeiaCertificados cadeia,
            List<LCR> lcrs, byte[] conteudo) throws AssinaturaDigitalException
    {

        throw new UnsupportedOperationException("Not supported yet.");
    }
}
