// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/** Status da validação de um certificado: válido só com o código OK. */
public class StatusCertificado implements Status
{
	private CodigoStatusCertificado codigoStatus;

	private String mensagemValidacao;

	public CodigoStatusCertificado getCodigoStatus()
	{
		return codigoStatus;
	}

	public void setCodigoStatus( CodigoStatusCertificado codigoStatus )
	{
		this.codigoStatus = codigoStatus;
	}

	public void setMensagemValidacao( String mensagemValidacao )
	{
		this.mensagemValidacao = mensagemValidacao;
	}

	@Override
	public boolean isValido()
	{
		return CodigoStatusCertificado.OK == codigoStatus;
	}

	/** A mensagem, se houver; senão a descrição do código. */
	@Override
	public String getDescricao()
	{
		if( mensagemValidacao != null )
		{
			return mensagemValidacao;
		}
		return codigoStatus != null ? codigoStatus.getDescricao() : "Certificado não validado";
	}
}
