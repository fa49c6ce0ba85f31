// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

import java.util.List;

public class DefaultPacoteAssinaturas implements PacoteAssinaturas
{
	private final List< Assinatura > assinaturas;

	public DefaultPacoteAssinaturas( FormatoAssinatura formato, List< Assinatura > assinaturas )
	{
		this.assinaturas = assinaturas;
	}

	@Override
	public List< Assinatura > getAssinaturas()
	{
		return assinaturas;
	}
}
