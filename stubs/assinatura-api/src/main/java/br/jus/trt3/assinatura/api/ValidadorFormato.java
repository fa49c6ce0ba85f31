// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/** Valida e analisa assinaturas de um formato. */
public interface ValidadorFormato
{
}
