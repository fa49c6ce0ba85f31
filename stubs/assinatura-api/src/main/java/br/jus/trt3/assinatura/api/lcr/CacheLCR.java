// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.lcr;

import java.net.URL;

/** Cache de LCRs por URL de ponto de distribuição; só devolve LCRs vigentes. */
public interface CacheLCR
{
	void setLCRFactory( LCRFactory factory );

	/** A LCR vigente do ponto de distribuição, ou null. */
	LCR getLCR( URL pontoDeDistribuicao );

	void putLCR( URL pontoDeDistribuicao, LCR lcr );
}
