// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/** Quando aplicar carimbo de tempo à assinatura; os nomes são os mesmos do serviço web. */
public enum AplicaCarimboDeTempo
{
	SEMPRE, NUNCA, SE_DISPONIVEL;
}
