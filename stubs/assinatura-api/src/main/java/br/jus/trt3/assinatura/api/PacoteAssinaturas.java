// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

import java.util.List;

/** As assinaturas encontradas num documento assinado, uma por signatário. */
public interface PacoteAssinaturas
{
	List< Assinatura > getAssinaturas();
}
