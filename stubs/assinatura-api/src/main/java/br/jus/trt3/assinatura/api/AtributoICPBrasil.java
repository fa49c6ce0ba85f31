// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** Um atributo ICP-Brasil do certificado: o texto bruto e os campos extraídos dele, por nome. */
public class AtributoICPBrasil
{
	private final OIDAtributoICPBrasil oidAtributo;

	private Object valor;

	private final Map< String, Object > campos = new LinkedHashMap< String, Object >();

	/** Nunca lança: um OID desconhecido fica sem constante ({@link #getOidAtributo()} nulo). */
	public AtributoICPBrasil( String oid )
	{
		this.oidAtributo = OIDAtributoICPBrasil.fromOid( oid );
	}

	public OIDAtributoICPBrasil getOidAtributo()
	{
		return oidAtributo;
	}

	public Object getValor()
	{
		return valor;
	}

	public void setValor( String valor )
	{
		this.valor = valor;
	}

	public void addCampo( String nome, Object valorCampo )
	{
		campos.put( nome, valorCampo );
	}

	/** O campo de nome exato dado, ou null. */
	public Object getCampo( String nome )
	{
		return campos.get( nome );
	}
}
