// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.lcr;

import java.security.cert.X509CRL;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class DefaultLCR implements LCR
{
	private final X509CRL x509Crl;

	private String pontoDeDistribuicao;

	private boolean obtidaDoCache;

	public DefaultLCR( X509CRL x509Crl )
	{
		this.x509Crl = x509Crl;
	}

	@Override
	public X509CRL getX509CRL()
	{
		return x509Crl;
	}

	@Override
	public String getEmissorDN()
	{
		return x509Crl.getIssuerX500Principal().getName( X500Principal.RFC2253 );
	}

	/** Data de publicação (thisUpdate). */
	public Date getDataPublicacao()
	{
		return x509Crl.getThisUpdate();
	}

	/** Data da próxima atualização (nextUpdate), ou null. */
	public Date getDataProximaAtualizacao()
	{
		return x509Crl.getNextUpdate();
	}

	@Override
	public boolean isValidaNaData( Date data )
	{
		return !data.before( getDataPublicacao() ) && ( getDataProximaAtualizacao() == null || !data.after( getDataProximaAtualizacao() ) );
	}

	@Override
	public String getPontoDeDistribuicao()
	{
		return pontoDeDistribuicao;
	}

	@Override
	public void setPontoDeDistribuicao( String pontoDeDistribuicao )
	{
		this.pontoDeDistribuicao = pontoDeDistribuicao;
	}

	@Override
	public boolean isObtidaDoCache()
	{
		return obtidaDoCache;
	}

	@Override
	public void setObtidaDoCache( boolean obtidaDoCache )
	{
		this.obtidaDoCache = obtidaDoCache;
	}

	public String getDescricao()
	{
		return "LCR de " + getEmissorDN() + " publicada em " + getDataPublicacao() + ", próxima atualização em " + getDataProximaAtualizacao()
				+ ( pontoDeDistribuicao != null ? ", obtida de " + pontoDeDistribuicao : "" );
	}
}
