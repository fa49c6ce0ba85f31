// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/** Resultado de uma assinatura: o conteúdo assinado e a assinatura gerada. */
public class ResultadoAssinatura
{
	private final byte[] conteudo;

	private final byte[] assinatura;

	private final boolean assinouHash;

	public ResultadoAssinatura( byte[] conteudo, byte[] assinatura, boolean assinouHash )
	{
		this.conteudo = conteudo;
		this.assinatura = assinatura;
		this.assinouHash = assinouHash;
	}

	public byte[] getConteudo()
	{
		return conteudo;
	}

	public byte[] getAssinatura()
	{
		return assinatura;
	}

	public boolean isAssinouHash()
	{
		return assinouHash;
	}
}
