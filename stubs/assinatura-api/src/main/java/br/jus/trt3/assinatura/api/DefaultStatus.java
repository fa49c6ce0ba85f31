// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

public class DefaultStatus implements Status
{
	private final boolean valido;

	private final String descricao;

	/** Status ainda não verificado: não é válido. */
	public DefaultStatus()
	{
		this( false, "PENDENTE DE VERIFICACAO" );
	}

	public DefaultStatus( boolean valido, String descricao )
	{
		this.valido = valido;
		this.descricao = descricao;
	}

	@Override
	public boolean isValido()
	{
		return valido;
	}

	@Override
	public String getDescricao()
	{
		return descricao;
	}
}
