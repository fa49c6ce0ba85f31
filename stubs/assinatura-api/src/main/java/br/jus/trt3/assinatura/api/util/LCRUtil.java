// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.util;

import br.jus.trt3.assinatura.api.lcr.LCRBuildException;

import java.io.ByteArrayInputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

public class LCRUtil
{
	/** LCR X.509 a partir da codificação DER (ou PEM). */
	public static X509CRL makeX509CRL( byte[] der ) throws LCRBuildException
	{
		try
		{
			return (X509CRL) CertificateFactory.getInstance( "X.509" ).generateCRL( new ByteArrayInputStream( der ) );
		}
		catch( CertificateException | CRLException | RuntimeException e )
		{
			throw new LCRBuildException( "Dados não formam uma LCR: " + e.getMessage(), e );
		}
	}
}
