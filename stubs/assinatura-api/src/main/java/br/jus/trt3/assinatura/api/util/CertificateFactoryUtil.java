// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificateFactoryUtil
{
	/** Certificado X.509 a partir da codificação DER (ou PEM). */
	public static X509Certificate makeCertificate( byte[] der ) throws CertificateException
	{
		return (X509Certificate) CertificateFactory.getInstance( "X.509" ).generateCertificate( new ByteArrayInputStream( der ) );
	}

	/** Caminho de certificação codificado como PkiPath. */
	public static CertPath makeCertPath( byte[] encoded ) throws CertificateException
	{
		return CertificateFactory.getInstance( "X.509" ).generateCertPath( new ByteArrayInputStream( encoded ), "PkiPath" );
	}
}
