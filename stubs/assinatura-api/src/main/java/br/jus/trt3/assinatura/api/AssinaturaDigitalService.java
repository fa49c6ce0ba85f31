// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

import br.jus.trt3.assinatura.api.cadeia.GerenciadorCadeiaCertificados;
import br.jus.trt3.assinatura.api.keystore.KeyStore;
import br.jus.trt3.assinatura.api.lcr.CacheLCR;
import br.jus.trt3.assinatura.api.lcr.LCR;
import br.jus.trt3.assinatura.api.protocolizadora.Protocolizadora;
import br.jus.trt3.assinatura.api.trust.GerenciadorCertificadosConfiaveis;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/** Serviço de assinatura digital: certificados do keystore, validação e assinatura. */
public interface AssinaturaDigitalService
{
	void inicializa() throws AssinaturaDigitalException;

	/** Com forceRestart, finaliza (reseta o keystore) e inicializa de novo. */
	void inicializa( boolean forceRestart ) throws AssinaturaDigitalException;

	void finaliza() throws AssinaturaDigitalException;

	boolean isInicializado() throws AssinaturaDigitalException;

	void setKeystore( KeyStore keyStore );

	KeyStore getKeyStore() throws AssinaturaDigitalException;

	List< Certificado > getCertificados() throws AssinaturaDigitalException;

	List< Certificado > getCertificados( String cpf ) throws AssinaturaDigitalException;

	StatusCertificado validaCertificado( Certificado certificado ) throws AssinaturaDigitalException;

	StatusCertificado validaCertificado( Certificado certificado, List< LCR > lcrs, Date dataReferencia ) throws AssinaturaDigitalException;

	ResultadoAssinatura assinaConteudo( FormatoAssinatura formato, byte[] conteudo, Certificado certificado ) throws AssinaturaDigitalException;

	FormatoAssinatura getTipoConteudoAssinado( byte[] assinatura ) throws AssinaturaDigitalException;

	/** Data atual segundo a protocolizadora, ou null se não houver uma. */
	Date getDataAtual() throws AssinaturaDigitalException;

	void setProtocolizadora( Protocolizadora protocolizadora );

	void setCacheCrl( CacheLCR cache );

	GerenciadorCertificadosConfiaveis getGerenciadorCertificadosConfiaveis();

	void setGerenciadorCertificadosConfiaveis( GerenciadorCertificadosConfiaveis gerenciador );

	GerenciadorCadeiaCertificados getGerenciadorCadeiaCertificados();

	/** Embrulha um certificado X.509 na implementação de {@link Certificado} do serviço. */
	Certificado createCertificado( X509Certificate x509Certificate ) throws AssinaturaDigitalException;
}
