// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * Certificado X.509 visto pela API. Os DNs (titular, emissor e o emissor das LCRs) usam todos a mesma forma de texto
 * (RFC 2253), para poderem ser comparados com equals.
 */
public interface Certificado
{
	X509Certificate getX509Certificate();

	/** Nome do titular (CN). */
	String getNome();

	String getCpf();

	boolean isECpf();

	String getSubjectDN();

	String getEmissorDN();

	/** SHA-1 da codificação DER, em hexadecimal maiúsculo. */
	String getHashSHA1HexEncoded() throws AssinaturaDigitalException;

	byte[] getHashSHA1();

	boolean isAutoAssinado();

	/** Verdadeiro se o emissor indicado assinou este certificado (DN e assinatura conferem); nunca lança. */
	boolean isAssinadoPor( Certificado emissor );

	List< String > getPontosDeDistribuicaoLCR() throws AssinaturaDigitalException;

	boolean possuiExtensoesObrigatorias();

	boolean isCertificadoDeCA();

	Date getDataInicioValidade();

	Date getDataTerminoValidade();

	StatusCertificado getStatus();

	void setStatus( StatusCertificado status );
}
