// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

import java.util.Date;

/** Valida e analisa assinaturas de um formato. */
public interface ValidadorFormato
{
	Status validaAssinatura( byte[] conteudo, byte[] assinatura ) throws AssinaturaDigitalException;

	Status validaAssinatura( byte[] conteudo, byte[] assinatura, Date dataReferencia ) throws AssinaturaDigitalException;

	PacoteAssinaturas analisaAssinatura( byte[] conteudo, byte[] assinatura ) throws AssinaturaDigitalException;

	PacoteAssinaturas analisaAssinatura( byte[] conteudo, byte[] assinatura, Date dataReferencia ) throws AssinaturaDigitalException;
}
