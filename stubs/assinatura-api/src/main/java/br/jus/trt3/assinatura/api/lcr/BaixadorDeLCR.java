// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.lcr;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.protocolizadora.Protocolizadora;

import java.net.URL;
import java.util.List;

/** Obtém a LCR de um certificado pelos seus pontos de distribuição. */
public interface BaixadorDeLCR
{
	void setLCRFactory( LCRFactory factory );

	void setCacheCrl( CacheLCR cache );

	CacheLCR getCacheCrl();

	/** Fonte da data usada para saber se a LCR está vigente; sem ela, o relógio local. */
	void setProtocolizadora( Protocolizadora protocolizadora );

	/** A LCR vigente de um dos pontos de distribuição (cache primeiro), ou null. */
	LCR obterLCR( List< URL > pontosDeDistribuicao ) throws AssinaturaDigitalException;
}
