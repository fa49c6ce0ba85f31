// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/** Códigos do resultado da validação de um certificado; só OK é válido. */
public enum CodigoStatusCertificado
{
	OK( "Certificado válido" ),
	NULO( "Certificado nulo" ),
	NAO_INICIALIZADO( "Certificado não inicializado" ),
	NAO_POSSUI_EXTENSOES( "Certificado sem as extensões obrigatórias" ),
	CADEIA_INDISPONIVEL( "Cadeia de certificação indisponível" ),
	NAO_CONFIAVEL( "Cadeia de certificação não confiável" ),
	PREMATURO( "Certificado ainda não é válido" ),
	CA_PREMATURO( "Certificado de AC da cadeia ainda não é válido" ),
	VENCIDO( "Certificado vencido" ),
	CA_VENCIDO( "Certificado de AC da cadeia vencido" ),
	REVOGADO( "Certificado revogado" ),
	LCR_INVALIDA( "Nenhuma LCR válida na data de referência" );

	private final String descricao;

	CodigoStatusCertificado( String descricao )
	{
		this.descricao = descricao;
	}

	public String getDescricao()
	{
		return descricao;
	}
}
