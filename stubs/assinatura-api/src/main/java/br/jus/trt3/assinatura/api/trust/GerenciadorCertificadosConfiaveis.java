// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.trust;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.AssinaturaDigitalService;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.cadeia.CadeiaCertificados;

/** Certificados de ACs confiáveis (âncoras). */
public interface GerenciadorCertificadosConfiaveis
{
	void initialize() throws AssinaturaDigitalException;

	void setService( AssinaturaDigitalService service );

	boolean isCadeiaConfiavel( CadeiaCertificados cadeia ) throws AssinaturaDigitalException;

	/** O certificado confiável cujo DN de titular é o dado, ou null; usado para completar cadeias. */
	Certificado getCertificadoConfiavelPorDN( String dn ) throws AssinaturaDigitalException;
}
