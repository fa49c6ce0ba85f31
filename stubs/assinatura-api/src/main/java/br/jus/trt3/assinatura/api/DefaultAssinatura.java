// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

import br.jus.trt3.assinatura.api.cadeia.CadeiaCertificados;
import br.jus.trt3.assinatura.api.lcr.LCR;
import br.jus.trt3.assinatura.api.protocolizadora.CarimboTempo;

import java.util.Date;
import java.util.List;

public class DefaultAssinatura implements Assinatura
{
	private final CadeiaCertificados cadeia;

	private final List< LCR > lcrs;

	private final Certificado certificado;

	private final CarimboTempo carimbo;

	private final Status status;

	private final String descricao;

	private final Date dataReferencia;

	private final Date signingTime;

	public DefaultAssinatura( CadeiaCertificados cadeia, List< LCR > lcrs, Certificado certificado, CarimboTempo carimbo, Status status,
			String descricao, Date dataReferencia, Date signingTime )
	{
		this.cadeia = cadeia;
		this.lcrs = lcrs;
		this.certificado = certificado;
		this.carimbo = carimbo;
		this.status = status;
		this.descricao = descricao;
		this.dataReferencia = dataReferencia;
		this.signingTime = signingTime;
	}

	@Override
	public Certificado getCertificado()
	{
		return certificado;
	}

	@Override
	public Status getStatus()
	{
		return status;
	}

	@Override
	public String toString()
	{
		return "Assinatura de " + ( certificado != null ? certificado.getNome() : "?" ) + " em " + signingTime + " (referência " + dataReferencia + "): "
				+ descricao + ( carimbo != null ? ", com carimbo de " + carimbo.getData() : "" ) + ( cadeia != null ? ", cadeia de "
						+ cadeia.getCertificados().size() : "" ) + ( lcrs != null ? ", " + lcrs.size() + " LCRs" : "" );
	}
}
