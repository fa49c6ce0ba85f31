// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.lcr;

import java.security.cert.X509CRL;
import java.util.Date;

/** Lista de certificados revogados. O DN do emissor tem a mesma forma do de Certificado. */
public interface LCR
{
	X509CRL getX509CRL();

	String getEmissorDN();

	/** Verdadeiro se a data está entre a publicação e a próxima atualização. */
	boolean isValidaNaData( Date data );

	/** URL de onde a LCR foi obtida. */
	String getPontoDeDistribuicao();

	void setPontoDeDistribuicao( String pontoDeDistribuicao );

	boolean isObtidaDoCache();

	void setObtidaDoCache( boolean obtidaDoCache );
}
