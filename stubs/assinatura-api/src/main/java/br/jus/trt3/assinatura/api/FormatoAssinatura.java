// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/** Formato de uma assinatura: empacotamento, algoritmo, conteúdo anexado ou não, LCRs e carimbo de tempo. */
public class FormatoAssinatura
{
	public enum Empacotamento
	{
		CADES, RSA;
	}

	private final Empacotamento empacotamento;

	private final AlgoritmoAssinatura algoritmo;

	private final boolean anexado;

	private final boolean comLCR;

	private final boolean comCarimbo;

	private final TipoServicoAssinatura tipoServicoAssinatura;

	private FormatoAssinatura( Empacotamento empacotamento, AlgoritmoAssinatura algoritmo, boolean anexado, boolean comLCR, boolean comCarimbo,
			TipoServicoAssinatura tipoServicoAssinatura )
	{
		this.empacotamento = empacotamento;
		this.algoritmo = algoritmo;
		this.anexado = anexado;
		this.comLCR = comLCR;
		this.comCarimbo = comCarimbo;
		this.tipoServicoAssinatura = tipoServicoAssinatura;
	}

	/** CAdES com carimbo "se disponível" e data de referência por melhor esforço. */
	public static FormatoAssinatura CADES( AlgoritmoAssinatura algoritmo, boolean anexado, boolean comLCR, boolean comCarimbo )
	{
		return CADES( algoritmo, anexado, comLCR, comCarimbo,
				new TipoServicoAssinatura( AplicaCarimboDeTempo.SE_DISPONIVEL, FonteDataReferencia.MELHOR_ESFORCO ) );
	}

	public static FormatoAssinatura CADES( AlgoritmoAssinatura algoritmo, boolean anexado, boolean comLCR, boolean comCarimbo,
			TipoServicoAssinatura tipoServicoAssinatura )
	{
		return new FormatoAssinatura( Empacotamento.CADES, algoritmo, anexado, comLCR, comCarimbo, tipoServicoAssinatura );
	}

	public static FormatoAssinatura RSA( AlgoritmoAssinatura algoritmo )
	{
		return new FormatoAssinatura( Empacotamento.RSA, algoritmo, false, false, false,
				new TipoServicoAssinatura( AplicaCarimboDeTempo.NUNCA, FonteDataReferencia.MELHOR_ESFORCO ) );
	}

	public Empacotamento getEmpacotamento()
	{
		return empacotamento;
	}

	public AlgoritmoAssinatura getAlgoritmo()
	{
		return algoritmo;
	}

	public boolean isAnexado()
	{
		return anexado;
	}

	public boolean isComLCR()
	{
		return comLCR;
	}

	public boolean isComCarimbo()
	{
		return comCarimbo;
	}

	public TipoServicoAssinatura getTipoServicoAssinatura()
	{
		return tipoServicoAssinatura;
	}

	@Override
	public String toString()
	{
		return empacotamento + " [" + algoritmo + ", anexado=" + anexado + ", comLCR=" + comLCR + ", comCarimbo=" + comCarimbo + ", "
				+ tipoServicoAssinatura + "]";
	}
}
