package br.jus.trt3.ti.arch.assinador.web.common.business.webservice;

/**
 * Sent as the required fonteDataReferencia parameter, so constant names are its XML values.
 */
public enum FonteDataReferencia {
	PDDE, // O timestamp é obtido junto ao PDDE (Publicador de Data e Hora - da Presidência da República).
	SERVIDOR, // O timestamp conterá a data-hora atual do servidor.
	MELHOR_ESFORCO; // Tenta obter o timestamp junto ao PDDE. Se não for possível, utiliza a data-hora do servidor.
}
