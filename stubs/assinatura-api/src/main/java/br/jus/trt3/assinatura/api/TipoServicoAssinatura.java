// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/** Política de carimbo de tempo e origem da data de referência de uma assinatura. */
public class TipoServicoAssinatura
{
	private final AplicaCarimboDeTempo aplicaCarimboDeTempo;

	private final FonteDataReferencia fonteDataReferencia;

	public TipoServicoAssinatura( AplicaCarimboDeTempo aplicaCarimboDeTempo, FonteDataReferencia fonteDataReferencia )
	{
		this.aplicaCarimboDeTempo = aplicaCarimboDeTempo;
		this.fonteDataReferencia = fonteDataReferencia;
	}

	public AplicaCarimboDeTempo getAplicaCarimboDeTempo()
	{
		return aplicaCarimboDeTempo;
	}

	@Override
	public String toString()
	{
		return "carimbo=" + aplicaCarimboDeTempo + ", dataReferencia=" + fonteDataReferencia;
	}
}
