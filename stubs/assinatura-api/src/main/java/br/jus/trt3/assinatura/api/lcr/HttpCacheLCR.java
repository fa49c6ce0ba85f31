// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.lcr;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.protocolizadora.Protocolizadora;
import br.jus.trt3.assinatura.api.util.NetworkUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cache de LCRs de um serviço HTTP: GET {urlServico}?url={URL do ponto de distribuição, codificada}; a resposta é a
 * LCR em Base64, entregue à LCRFactory. Só devolve LCR vigente na data da protocolizadora; falhas dão null, para que
 * a LCR seja baixada do ponto de distribuição. O serviço guarda as LCRs por conta própria.
 */
public class HttpCacheLCR implements CacheLCR
{
	private static final Log log = LogFactory.getLog( HttpCacheLCR.class );

	private URL urlServico;

	private int connectionTimeout = 30000;

	private int readTimeout = 60000;

	private LCRFactory factory;

	private Protocolizadora protocolizadora;

	public void setUrlServico( URL urlServico )
	{
		this.urlServico = urlServico;
	}

	public void setConnectionTimeout( int connectionTimeout )
	{
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadTimeout( int readTimeout )
	{
		this.readTimeout = readTimeout;
	}

	@Override
	public void setLCRFactory( LCRFactory factory )
	{
		this.factory = factory;
	}

	public void setProtocolizadora( Protocolizadora protocolizadora )
	{
		this.protocolizadora = protocolizadora;
	}

	@Override
	public LCR getLCR( URL pontoDeDistribuicao )
	{
		try
		{
			URL url = new URL( urlServico + ( urlServico.getQuery() == null ? "?" : "&" ) + "url="
					+ URLEncoder.encode( pontoDeDistribuicao.toString(), StandardCharsets.UTF_8 ) );
			byte[] base64 = NetworkUtil.baixarArquivo( url, null, null, connectionTimeout, readTimeout );
			if( base64 == null )
			{
				return null;
			}
			LCR lcr = factory.buildLCR( base64 );
			lcr.setPontoDeDistribuicao( pontoDeDistribuicao.toString() );
			lcr.setObtidaDoCache( true );
			Date agora = DefaultBaixadorDeLCR.dataAtual( protocolizadora );
			if( !lcr.isValidaNaData( agora ) )
			{
				log.warn( "LCR do cache fora da vigência em " + agora + ": " + pontoDeDistribuicao );
				return null;
			}
			return lcr;
		}
		catch( MalformedURLException | AssinaturaDigitalException | RuntimeException e )
		{
			log.warn( "LCR de " + pontoDeDistribuicao + " não obtida do cache " + urlServico + ": " + e.getMessage() );
			return null;
		}
	}

	@Override
	public void putLCR( URL pontoDeDistribuicao, LCR lcr )
	{
	}
}
