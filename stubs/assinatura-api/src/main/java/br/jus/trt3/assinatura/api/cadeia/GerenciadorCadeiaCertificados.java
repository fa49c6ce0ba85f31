// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.cadeia;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.AssinaturaDigitalService;
import br.jus.trt3.assinatura.api.Certificado;

/** Monta cadeias de certificação; nunca devolve null. */
public interface GerenciadorCadeiaCertificados
{
	void setService( AssinaturaDigitalService service );

	CadeiaCertificados getCadeia( Certificado certificado ) throws AssinaturaDigitalException;

	CadeiaCertificados getCadeia( Certificado certificado, FonteCadeiaCertificados fonte, byte[] assinatura ) throws AssinaturaDigitalException;
}
