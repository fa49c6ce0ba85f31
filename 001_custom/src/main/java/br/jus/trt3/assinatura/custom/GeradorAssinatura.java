/*
 * Defines the contract for producing signature bytes over a byte array from a certificate, its
 * private key, its certificate chain and a list of LCR objects.
 */
package br.jus.trt3.assinatura.custom;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.cadeia.CadeiaCertificados;
import br.jus.trt3.assinatura.api.lcr.LCR;

import java.security.PrivateKey;
import java.util.List;

public interface GeradorAssinatura
{
	byte[] geraAssinatura( Certificado certificado, PrivateKey chavePrivada, CadeiaCertificados cadeia, List< LCR > colecaoLCR, byte[] vetorAssinado )
			throws AssinaturaDigitalException;
}
