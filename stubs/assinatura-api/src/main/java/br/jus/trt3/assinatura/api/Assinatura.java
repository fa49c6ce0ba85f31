// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/** Uma assinatura analisada: o certificado do signatário e o resultado da verificação. */
public interface Assinatura
{
	Certificado getCertificado();

	Status getStatus();
}
