package br.jus.trt3.assinatura.custom.trust;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.AssinaturaDigitalService;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.cadeia.CadeiaCertificados;
import br.jus.trt3.assinatura.api.trust.GerenciadorCertificadosConfiaveis;
import br.jus.trt3.assinatura.api.util.CertificateFactoryUtil;
import br.jus.trt3.assinatura.api.util.CodecUtil;
import br.jus.trt3.assinatura.api.util.NetworkUtil;
import br.jus.trt3.assinatura.custom.Trt3Certificado;

import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Repositório de âncoras confiáveis para certificados digitais acessíveis via
 * HTTP/HTTPS, sendo descrito por uma URL.
 * 
 */
public class CacheGerenciadorCertificadosConfiaveis implements
		GerenciadorCertificadosConfiaveis {

	private static final Log log = LogFactory
			.getLog(CacheGerenciadorCertificadosConfiaveis.class);

	/** URL do serviço externo onde ficam as âncoras confiáveis */
	private String urlServico;

	/** Tempo limite para conexão ao serviço web */
	private int connectionTimeout = 30000;

	/** Tempo limite para recepção de uma resposta do serviço */
	private int readTimeout = 60000;

	/**{@link List} de {@link Certificado}s usados como cache para a busca */
	protected List<SoftReference<Certificado>> cache = new ArrayList<SoftReference<Certificado>>();

	/**
	 * @return URL do serviço que será requisitado para a listagem de
	 *         certificados
	 */
	public String getUrlServico() {
		return urlServico;
	}

	/**
	 * Configura a URL do serviço que será requisitado para a obtenção de uma
	 * {@link CertPath} conforme o parâmetro URL recebido
	 * 
	 * @param urlServicoRemoto
	 *            a URL do serviço de âncoras confiáveis.
	 */
	public void setUrlServico(String urlServicoRemoto) {
		this.urlServico = urlServicoRemoto;
	}

	/**
	 * Tempo limite para conexão ao serviço web. Padrão: 30.000ms ou 30 seg.
	 * 
	 * @return tempo configurado em milisegundos.
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * Seta o tempo máximo para conexão ao serviço web.
	 * 
	 * @param connectionTimeout
	 *            tempo em milisegundos.
	 */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Tempo limite para recepção de uma resposta do serviço Padrão:
	 * 60.000ms ou 60 seg.
	 * 
	 * @return tempo configurado em milisegundos.
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Seta o tempo máximo para recepção de uma resposta do serviço.
	 * 
	 * @param readTimeout
	 *            tempo em milisegundos.
	 */
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Não implementado pois seria necessário buscar todos os certificados do
	 * servidor de uma vez só.
	 */
	public List<Certificado> getCertificadosConfiaveis() {
		throw new UnsupportedOperationException(
				"O método de busca de todos os certificados não será implementado.");
	}

	/**
	 * Procura o certificado no cache atual já existe
	 * 
	 * @param hash
	 *            hash do certificado no formato HEX
	 * 
	 * @return o certificado obtido ou null
	 */
	private synchronized Certificado findCacheByHash(final String hash)
			throws AssinaturaDigitalException {

		// Entries cleared by the garbage collector stay in the list as empty references and are
		// skipped. The list only shrinks in initialize.
		for (final SoftReference<Certificado> softCert : cache) {

			final Certificado cert = softCert.get();
			if (cert != null) {

				final String hashSha1 = cert.getHashSHA1HexEncoded();
				// This is an exact, case-sensitive match. The hash must be in the same hex form
				// that getHashSHA1HexEncoded produces.
				if (hashSha1 != null && hashSha1.equals(hash)) {
					return cert;
				}
			}
		}

		return null;
	}

	/**
	 * Procura o certificado no cache atual já existe
	 * 
	 * @param dn
	 *            nome completo do certificado
	 * 
	 * @return o certificado obtido ou null
	 */
	private synchronized Certificado findCacheByDN(final String dn) {

		for (final SoftReference<Certificado> softCert : cache) {

			final Certificado cert = softCert.get();
			// The DN must equal the subject DN string exactly. The same name written with
			// different spacing or order misses the cache and triggers a download.
			if (cert != null && cert.getSubjectDN() != null
					&& cert.getSubjectDN().equals(dn)) {

				return cert;
			}
		}

		return null;
	}

	private CertPath baixaCertPath(final String nomeParametro,
			final String valorParametro) throws AssinaturaDigitalException {

		log.trace(">>> baixaCertPath(" + nomeParametro + ", " + valorParametro
				+ ")");

		// Without this check the URL text would start with "null".
		if (getUrlServico() == null) {
			throw new AssinaturaDigitalException(
					"O endereço do serviço de certificados confiáveis não foi configurado");
		}
		log.trace("urlServico = " + getUrlServico());

		try {
			// The value is appended as is, e.g. urlServico?sha1=<hex> or urlServico?dn=<Base64 of
			// the DN>.
			URL urlMetodo = new URL(getUrlServico() + "?" + nomeParametro + "="
					+ valorParametro);
			byte[] bytesCertificado = NetworkUtil.baixarArquivo(urlMetodo,
					null, null, getConnectionTimeout(), getReadTimeout());

			// An empty body is treated as an error, not as "not trusted", so callers get an
			// exception instead of null.
			if (bytesCertificado == null || bytesCertificado.length == 0) {
				throw new AssinaturaDigitalException("Não foi possível baixar ");
			}

			return CertificateFactoryUtil.makeCertPath(bytesCertificado);

		} catch (MalformedURLException ex) {
			CacheGerenciadorCertificadosConfiaveis.log.error(
					"URL do serviço remoto mal formada", ex);
			throw new AssinaturaDigitalException(
					"URL do serviço remoto mal formada", ex);

		} catch (CertificateException ex) {
			CacheGerenciadorCertificadosConfiaveis.log.error(
					"Erro ao baixar o certificado", ex);
			throw new AssinaturaDigitalException(
					"Problemas ao baixar o certificado do serviço remoto", ex);
		}
	}

	/**
	 * Obtém o certificado confiável por seu hash, buscando no serviço remoto
	 * caso não esteja no cache
	 * 
	 * @param sha1Hash
	 *            o hash do certificado
	 */
	public synchronized Certificado getCertificadoConfiavelPorHash(
			final String sha1Hash) throws AssinaturaDigitalException {

		log.trace(">>> getCertificadoConfiavelPorHash(" + sha1Hash + ")");

		// Procura no cache
		Certificado result = findCacheByHash(sha1Hash);

		// Se não encontrou, buscar no servidor
		if (result == null) {

			log.debug("Não encontrou localmente. Baixar do serviço remoto");

			CertPath path = baixaCertPath("sha1", sha1Hash);
			log.trace("path.size = " + path.getCertificates().size());

			// Adiciona a chain ao cache
			log.debug("Adicionando path ao cache local");
			for (final Certificate cert : path.getCertificates()) {
				cache.add(new SoftReference<Certificado>(
						new Trt3Certificado((X509Certificate) cert)));
			}

			// Novamente carrega a partir do cache local
			log.debug("Buscando novamente no cache");
			// Still null if the downloaded path holds no certificate with this hash.
			result = findCacheByHash(sha1Hash);
		}

		// Retorna
		return result;
	}

	public synchronized Certificado getCertificadoConfiavelPorDN(
			final String dn) throws AssinaturaDigitalException {

		log.trace(">>> getCertificadoConfiavelPorDN(" + dn + ")");

		// Procura no cache
		Certificado result = findCacheByDN(dn);

		// Se não encontrou, buscar no servidor
		if (result == null) {

			// The DN is sent in Base64, while the hash lookup sends plain hex.
			final String dnBase64 = CodecUtil.toBase64(dn);
			log.debug("Nao encontrou localmente. Baixar do serviço remoto");
			log.trace("dnBase64 = " + dnBase64);

			// Baixa o path com base no DN passado
			final CertPath path = baixaCertPath("dn", dnBase64);
			log.trace("path.size = " + path.getCertificates().size());

			// Adiciona a chain ao cache
			log.debug("Adicionando ao cache local");
			for (final Certificate cert : path.getCertificates()) {
				cache.add(new SoftReference<Certificado>(
						new Trt3Certificado((X509Certificate) cert)));
			}

			// Novamente carrega a partir do cache local
			log.debug("Buscando novamente no cache");
			result = findCacheByDN(dn);
		}

		// Retorna o valor encontrado
		return result;
	}

	@Override
	public synchronized void initialize() throws AssinaturaDigitalException {
		// Drops all cached certificates, so the next lookups download again.
		cache.clear();
	}

	public void reset() {
		try {
			initialize();
		} catch (AssinaturaDigitalException ex) {
			CacheGerenciadorCertificadosConfiaveis.log.error(
					"Erro ao resetar CacheGerenciadorCertificadosConfiaveis",
					ex);
		}
	}

	@Override
	public void setService(AssinaturaDigitalService service) {
		// The trust set comes only from the remote service, so this method and the add/remove
		// methods below have no effect.
		; // Ignora
	}

	public void addCertificado(Certificado certificado) {
		; // Ignora
	}

	public void removeCertificado(Certificado certificado) {
		; // Ignora
	}

	public boolean isCertificadoConfiavel(final Certificado certificado)
			throws AssinaturaDigitalException {
		// Trusted means the remote service returns a path containing this hash.
		return (getCertificadoConfiavelPorHash(certificado
				.getHashSHA1HexEncoded()) != null);
	}

	/**
	 * Método interno para validar a cadeia.
	 * 
	 * @param cadeia
	 *            Cadeia a ser validada.
	 * @param tolerancia
	 *            Número máximo de falhas aceitas (-1: sem limite).
	 */
	private boolean internoIsCadeiaConfiavel(final CadeiaCertificados cadeia,
			final int tolerancia) throws AssinaturaDigitalException {
		// Starts false, so a chain with no CA certificate is never trusted, whatever the
		// tolerance.
		boolean result = false;

		final Iterator<Certificado> itrCert = cadeia.getCertificados()
				.iterator();

		int falhas = 0;

		while (itrCert.hasNext()) {
			final Certificado cert = itrCert.next();

			// Verifica apenas CAs
			if (cert.isCertificadoDeCA()) {
				// Each check may download from the remote service. A failed or empty download
				// throws out of the chain check instead of counting as a failure.
				if (!isCertificadoConfiavel(cert)) {
					falhas++;
				} else {
					result = true;
				}
			}
		}

		// With 3 CAs, 1 trusted and 2 not: tolerance -1 or 2 gives true, while 1 or 0 gives false.
		// Non-CA certificates never count.
		if (tolerancia >= 0 && falhas > tolerancia) {
			result = false;
		}

		return result;
	}

	@Override
	public boolean isCadeiaConfiavel(final CadeiaCertificados cadeia)
			throws AssinaturaDigitalException {
		return internoIsCadeiaConfiavel(cadeia, -1);
	}

	public boolean isCadeiaConfiavel(final CadeiaCertificados cadeia,
			final int tolerancia) throws AssinaturaDigitalException {
		return internoIsCadeiaConfiavel(cadeia, tolerancia);
	}

	public boolean isCadeiaCompletamenteConfiavel(
			final CadeiaCertificados cadeia) throws AssinaturaDigitalException {
		// Tolerance 0 means every CA in the chain must be trusted.
		return internoIsCadeiaConfiavel(cadeia, 0);

	}
}
