// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.util;

import br.jus.trt3.assinatura.api.NetworkException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Downloads por URL (HTTP ou outro protocolo do JDK, como file:). */
public class NetworkUtil
{
	private static final int TIMEOUT_CONEXAO = 30000;

	private static final int TIMEOUT_LEITURA = 60000;

	public static byte[] baixarArquivo( URL url ) throws NetworkException
	{
		return baixarArquivo( url, null, null, TIMEOUT_CONEXAO, TIMEOUT_LEITURA );
	}

	/**
	 * Baixa o conteúdo da URL: GET sem parâmetros; com parâmetros, POST deles como formulário. Devolve o corpo, ou null
	 * se vier vazio. Falhas de rede, tempo esgotado e respostas HTTP de erro viram NetworkException.
	 *
	 * @param parametros parâmetros do formulário (valores por toString), ou null
	 * @param cabecalhos não usado (todo chamador passa null)
	 */
	public static byte[] baixarArquivo( URL url, Map< String, Object > parametros, Map< String, String > cabecalhos, int connectionTimeout,
			int readTimeout ) throws NetworkException
	{
		try
		{
			URLConnection conexao = url.openConnection();
			conexao.setConnectTimeout( connectionTimeout );
			conexao.setReadTimeout( readTimeout );
			if( parametros != null )
			{
				StringBuilder corpo = new StringBuilder();
				for( Map.Entry< String, Object > p : parametros.entrySet() )
				{
					corpo.append( corpo.length() > 0 ? "&" : "" ).append( URLEncoder.encode( p.getKey(), StandardCharsets.UTF_8 ) ).append( '=' )
							.append( URLEncoder.encode( String.valueOf( p.getValue() ), StandardCharsets.UTF_8 ) );
				}
				conexao.setDoOutput( true );
				conexao.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" );
				try( OutputStream out = conexao.getOutputStream() )
				{
					out.write( corpo.toString().getBytes( StandardCharsets.UTF_8 ) );
				}
			}
			if( conexao instanceof HttpURLConnection )
			{
				int codigo = ( (HttpURLConnection) conexao ).getResponseCode();
				if( codigo >= 400 )
				{
					( (HttpURLConnection) conexao ).disconnect();
					throw new NetworkException( "HTTP " + codigo + " em " + url );
				}
			}
			try( InputStream in = conexao.getInputStream() )
			{
				byte[] corpo = in.readAllBytes();
				return corpo.length > 0 ? corpo : null;
			}
		}
		catch( IOException e )
		{
			throw new NetworkException( "Erro ao acessar " + url + ": " + e.getMessage(), e );
		}
	}
}
