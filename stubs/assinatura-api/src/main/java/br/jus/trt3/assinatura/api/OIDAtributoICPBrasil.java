// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/** Atributos ICP-Brasil levados como otherName no Subject Alternative Name, mais o e-mail (rfc822Name). */
public enum OIDAtributoICPBrasil
{
	/** Dados do titular pessoa física: nascimento, CPF, NIS, RG e órgão expedidor. */
	OID_ATRIBUTO_ECPF( "2.16.76.1.3.1" ),
	/** Nome do responsável pelo certificado de pessoa jurídica: sua presença marca o e-CNPJ. */
	OID_ATRIBUTO_ECNPJ( "2.16.76.1.3.2" ),
	OID_ATRIBUTO_CNPJ( "2.16.76.1.3.3" ),
	OID_ATRIBUTO_JUSTICA_ELEITORAL( "2.16.76.1.3.5" ),
	OID_ATRIBUTO_CEI_PF( "2.16.76.1.3.6" ),
	/** Pseudo-OID do e-mail do Subject Alternative Name. */
	OID_ATRIBUTO_EMAIL( "2.5.29.17.1" );

	private final String oid;

	OIDAtributoICPBrasil( String oid )
	{
		this.oid = oid;
	}

	/** A constante do OID dado, ou null se não for conhecido. */
	public static OIDAtributoICPBrasil fromOid( String oid )
	{
		for( OIDAtributoICPBrasil o : values() )
		{
			if( o.oid.equals( oid ) )
			{
				return o;
			}
		}
		return null;
	}
}
