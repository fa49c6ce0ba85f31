// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.lcr;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.protocolizadora.CarimboDeTempoException;
import br.jus.trt3.assinatura.api.protocolizadora.Protocolizadora;
import br.jus.trt3.assinatura.api.util.LCRUtil;
import br.jus.trt3.assinatura.api.util.NetworkUtil;

import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Procura a LCR primeiro no cache, por cada ponto de distribuição; depois baixa (DER ou PEM) de cada URL até achar uma
 * vigente, que guarda no cache.
 */
public class DefaultBaixadorDeLCR implements BaixadorDeLCR
{
	private static final Log log = LogFactory.getLog( DefaultBaixadorDeLCR.class );

	private static final int TIMEOUT_CONEXAO = 10000;

	private static final int TIMEOUT_LEITURA = 30000;

	private LCRFactory factory;

	private CacheLCR cache;

	private Protocolizadora protocolizadora;

	@Override
	public void setLCRFactory( LCRFactory factory )
	{
		this.factory = factory;
	}

	@Override
	public void setCacheCrl( CacheLCR cache )
	{
		this.cache = cache;
	}

	@Override
	public CacheLCR getCacheCrl()
	{
		return cache;
	}

	@Override
	public void setProtocolizadora( Protocolizadora protocolizadora )
	{
		this.protocolizadora = protocolizadora;
	}

	@Override
	public LCR obterLCR( List< URL > pontosDeDistribuicao ) throws AssinaturaDigitalException
	{
		if( cache != null )
		{
			for( URL url : pontosDeDistribuicao )
			{
				LCR lcr = cache.getLCR( url );
				if( lcr != null )
				{
					return lcr;
				}
			}
		}
		Date agora = dataAtual( protocolizadora );
		for( URL url : pontosDeDistribuicao )
		{
			try
			{
				byte[] bytes = NetworkUtil.baixarArquivo( url, null, null, TIMEOUT_CONEXAO, TIMEOUT_LEITURA );
				if( bytes == null )
				{
					continue;
				}
				LCR lcr = factory != null ? factory.buildLCR( LCRUtil.makeX509CRL( bytes ) ) : new DefaultLCR( LCRUtil.makeX509CRL( bytes ) );
				lcr.setPontoDeDistribuicao( url.toString() );
				if( !lcr.isValidaNaData( agora ) )
				{
					log.warn( "LCR fora da vigência em " + agora + ": " + url );
					continue;
				}
				if( cache != null )
				{
					cache.putLCR( url, lcr );
				}
				return lcr;
			}
			catch( AssinaturaDigitalException | RuntimeException e )
			{
				log.warn( "Falha ao obter LCR de " + url + ": " + e.getMessage() );
			}
		}
		return null;
	}

	/** A data da protocolizadora; sem ela, ou se falhar, a do relógio local. */
	static Date dataAtual( Protocolizadora protocolizadora )
	{
		if( protocolizadora != null )
		{
			try
			{
				return protocolizadora.getDataAtual().getTime();
			}
			catch( CarimboDeTempoException | RuntimeException e )
			{
				log.warn( "Data da protocolizadora indisponível, usando o relógio local: " + e.getMessage() );
			}
		}
		return new Date();
	}
}
