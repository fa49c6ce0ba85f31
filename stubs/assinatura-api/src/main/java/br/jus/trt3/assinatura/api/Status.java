// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

/** Resultado de uma verificação: válido ou não, com a descrição do motivo. */
public interface Status
{
	boolean isValido();

	String getDescricao();
}
