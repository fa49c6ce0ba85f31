// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.cadeia;

import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.Status;

import java.util.List;

/** Cadeia de certificação: o certificado na posição 0, seguido dos emissores até a raiz. */
public interface CadeiaCertificados
{
	Status getStatus();

	void setStatus( Status status );

	/** Verdadeiro se a cadeia termina num certificado auto-assinado. */
	boolean isCompleta();

	List< Certificado > getCertificados();

	/** O membro cujo DN de titular é o dado, ou null. */
	Certificado getCertificado( String subjectDN );

	FonteCadeiaCertificados getFonte();
}
