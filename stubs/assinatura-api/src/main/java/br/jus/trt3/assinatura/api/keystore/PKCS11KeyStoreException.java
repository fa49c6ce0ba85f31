// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.keystore;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;

/** Erro na configuração do keystore PKCS#11. */
public class PKCS11KeyStoreException extends AssinaturaDigitalException
{
	private static final long serialVersionUID = 1L;
}
