// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.lcr;

import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Cache de LCRs em memória, por URL; descarta as que deixaram de valer pelo relógio local. */
public class MemoryCacheLCR implements CacheLCR
{
	private final Map< String, LCR > lcrs = new ConcurrentHashMap< String, LCR >();

	private LCRFactory factory;

	@Override
	public void setLCRFactory( LCRFactory factory )
	{
		this.factory = factory;
	}

	@Override
	public LCR getLCR( URL pontoDeDistribuicao )
	{
		LCR lcr = lcrs.get( pontoDeDistribuicao.toString() );
		if( lcr == null )
		{
			return null;
		}
		if( !lcr.isValidaNaData( new Date() ) )
		{
			lcrs.remove( pontoDeDistribuicao.toString() );
			return null;
		}
		lcr.setObtidaDoCache( true );
		return lcr;
	}

	@Override
	public void putLCR( URL pontoDeDistribuicao, LCR lcr )
	{
		lcrs.put( pontoDeDistribuicao.toString(), lcr );
	}
}
