/*
 * Extends DefaultLCR with reading of the CRL number and a one-line text summary of the issuer and
 * validity period.
 */
package br.jus.trt3.assinatura.custom;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.lcr.DefaultLCR;

import java.math.BigInteger;
import java.security.cert.X509CRL;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;

public class Trt3LCR extends DefaultLCR
{
    public Trt3LCR(X509CRL lcr)
    {
        super(lcr);
    }

    public BigInteger getNumeroLCR() throws AssinaturaDigitalException
    {
        byte[] value = getX509CRL().getExtensionValue("2.5.29.20");
        try {
            byte[] firstBytes = ((DEROctetString) DEROctetString.getInstance(value)).getOctets();
            ASN1Primitive innerDERo = ASN1Primitive.fromByteArray(firstBytes);
            return ((ASN1Integer) innerDERo).getValue();
        } catch (Exception e) {
            throw new AssinaturaDigitalException("Erro ao processar LCR para obtenção do número: " + e.getMessage(), e);
        }
    }

    /**
     * Retorna uma string com os dados básicos desta LCR.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("LCR: ");
        sb.append(getEmissorDN()).append(" ; DE: ").append(getDataPublicacao());
        sb.append(" ATE: ").append(getDataProximaAtualizacao());
        return sb.toString();
    }
}
