// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.protocolizadora;

import java.util.Calendar;

/** Fonte de data confiável e de carimbos de tempo. */
public interface Protocolizadora
{
	Calendar getDataAtual() throws CarimboDeTempoException;

	/** A assinatura CMS com um carimbo de tempo (RFC 3161) como atributo não assinado. */
	byte[] carimbaAssinatura( byte[] assinatura ) throws CarimboDeTempoException;
}
