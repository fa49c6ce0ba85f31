// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.keystore;

import br.jus.trt3.assinatura.api.Certificado;

import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Repositório de chaves do usuário (token PKCS#11, arquivo PKCS#12 ou repositório do Windows). {@link #initialize()}
 * não pede PIN: ele é pedido pelo CallbackHandler no primeiro acesso ao conteúdo e vale até {@link #reset()}.
 */
public interface KeyStore
{
	boolean isInitialized();

	void initialize() throws KeyStoreException;

	/** Sai do token e esquece o PIN: o próximo acesso pede o PIN de novo. */
	void reset() throws KeyStoreException;

	/** Certificados de chaves privadas próprios para assinatura. */
	List< X509Certificate > listSigningCertificates() throws KeyStoreException;

	/** Alias da chave privada do certificado, ou null se ele não estiver no keystore. */
	String getAlias( Certificado certificado ) throws KeyStoreException;

	PrivateKey getChavePrivada( String alias ) throws KeyStoreException;

	/** Certificados já lidos do keystore (com suas cadeias), sem pedir PIN; guardados mesmo após reset. */
	List< X509Certificate > getCertificadosConhecidos();
}
