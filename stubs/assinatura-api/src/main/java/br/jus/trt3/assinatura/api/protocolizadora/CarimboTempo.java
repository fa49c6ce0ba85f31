// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.protocolizadora;

import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.Status;
import br.jus.trt3.assinatura.api.cadeia.CadeiaCertificados;

import java.util.Date;

/** Carimbo de tempo de uma assinatura: data, hash carimbado, certificado da ACT e sua cadeia. */
public interface CarimboTempo
{
	Date getData();

	byte[] getHash();

	void setHash( byte[] hash );

	void setHashAlgorithm( String hashAlgorithm );

	Status getStatus();

	void setStatus( Status status );

	Certificado getCertificado();

	void setCadeiaCertificados( CadeiaCertificados cadeia );
}
