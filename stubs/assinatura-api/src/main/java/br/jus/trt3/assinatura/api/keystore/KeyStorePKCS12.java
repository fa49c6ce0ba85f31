// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.keystore;

import java.io.FileInputStream;
import java.io.InputStream;

/** Keystore num arquivo PKCS#12 (.p12/.pfx); a senha vem do CallbackHandler. */
public class KeyStorePKCS12 extends BaseKeyStore
{
	private final String caminho;

	public KeyStorePKCS12( String caminho )
	{
		this.caminho = caminho;
	}

	@Override
	protected java.security.KeyStore abrir( char[] senha ) throws Exception
	{
		java.security.KeyStore ks = java.security.KeyStore.getInstance( "PKCS12" );
		try( InputStream in = new FileInputStream( caminho ) )
		{
			ks.load( in, senha );
		}
		return ks;
	}

	@Override
	protected String getDescricaoSenha()
	{
		return "Senha do arquivo " + caminho;
	}
}
