// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.cadeia;

/** De onde vieram os emissores de uma cadeia. */
public enum FonteCadeiaCertificados
{
	/** Do keystore (token, arquivo PKCS#12 ou repositório do Windows). */
	KEYSTORE,
	/** Do gerenciador de certificados confiáveis. */
	TRUSTLIST,
	/** Dos certificados embutidos na própria assinatura. */
	SIGNATURE;
}
