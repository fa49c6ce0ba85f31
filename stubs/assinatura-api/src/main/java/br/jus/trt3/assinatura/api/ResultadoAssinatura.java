// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/** Resultado de uma assinatura: a assinatura gerada (do conteúdo ou do hash dado). */
public class ResultadoAssinatura
{
	private final byte[] assinatura;

	public ResultadoAssinatura( byte[] conteudo, byte[] assinatura, boolean assinouHash )
	{
		this.assinatura = assinatura;
	}

	public byte[] getAssinatura()
	{
		return assinatura;
	}
}
