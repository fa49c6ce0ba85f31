// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

import java.util.Date;

/** Nenhuma LCR vale na data de referência pedida para o certificado indicado. */
public class DataDeReferenciaForaDoIntervaloException extends AssinaturaDigitalException
{
	private static final long serialVersionUID = 1L;

	private Date dataDeReferencia;

	private transient Certificado certificado;

	public DataDeReferenciaForaDoIntervaloException( String message )
	{
		super( message );
	}

	public Date getDataDeReferencia()
	{
		return dataDeReferencia;
	}

	public void setDataDeReferencia( Date dataDeReferencia )
	{
		this.dataDeReferencia = dataDeReferencia;
	}

	public Certificado getCertificado()
	{
		return certificado;
	}

	public void setCertificado( Certificado certificado )
	{
		this.certificado = certificado;
	}
}
