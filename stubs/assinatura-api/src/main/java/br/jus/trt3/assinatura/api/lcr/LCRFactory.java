// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.lcr;

import java.security.cert.X509CRL;

/** Cria os objetos LCR. */
public interface LCRFactory
{
	LCR buildLCR( X509CRL x509Crl ) throws LCRBuildException;

	/** A partir do texto Base64 da LCR, como o serviço de cache o devolve. */
	LCR buildLCR( byte[] base64 ) throws LCRBuildException;
}
