// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.protocolizadora;

import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.Status;
import br.jus.trt3.assinatura.api.cadeia.CadeiaCertificados;

import java.util.Date;

public class DefaultCarimboTempo implements CarimboTempo
{
	private final Date data;

	private Status status;

	private final Certificado certificado;

	private CadeiaCertificados cadeia;

	private byte[] hash;

	private String hashAlgorithm;

	public DefaultCarimboTempo( Date data, Status status, Certificado certificado, CadeiaCertificados cadeia )
	{
		this.data = data;
		this.status = status;
		this.certificado = certificado;
		this.cadeia = cadeia;
	}

	@Override
	public Date getData()
	{
		return data;
	}

	@Override
	public byte[] getHash()
	{
		return hash;
	}

	@Override
	public void setHash( byte[] hash )
	{
		this.hash = hash;
	}

	@Override
	public void setHashAlgorithm( String hashAlgorithm )
	{
		this.hashAlgorithm = hashAlgorithm;
	}

	@Override
	public Status getStatus()
	{
		return status;
	}

	@Override
	public void setStatus( Status status )
	{
		this.status = status;
	}

	@Override
	public Certificado getCertificado()
	{
		return certificado;
	}

	@Override
	public void setCadeiaCertificados( CadeiaCertificados cadeia )
	{
		this.cadeia = cadeia;
	}
}
