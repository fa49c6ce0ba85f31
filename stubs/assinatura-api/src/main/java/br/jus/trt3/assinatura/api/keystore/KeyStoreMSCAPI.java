// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.keystore;

/**
 * Repositório de certificados pessoais do Windows (Windows-MY, do provider SunMSCAPI). O próprio Windows pede o PIN;
 * fora do Windows o primeiro acesso falha.
 */
public class KeyStoreMSCAPI extends BaseKeyStore
{
	@Override
	protected java.security.KeyStore abrir( char[] senha ) throws Exception
	{
		java.security.KeyStore ks = java.security.KeyStore.getInstance( "Windows-MY" );
		ks.load( null, null );
		return ks;
	}

	@Override
	protected boolean precisaSenha()
	{
		return false;
	}

	@Override
	protected String getDescricaoSenha()
	{
		return "PIN";
	}
}
