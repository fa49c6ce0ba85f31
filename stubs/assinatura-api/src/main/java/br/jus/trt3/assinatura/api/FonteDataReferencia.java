// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/** Origem da data de referência; os nomes são os mesmos do serviço web e vão em URLs por toString. */
public enum FonteDataReferencia
{
	PDDE, SERVIDOR, MELHOR_ESFORCO;
}
