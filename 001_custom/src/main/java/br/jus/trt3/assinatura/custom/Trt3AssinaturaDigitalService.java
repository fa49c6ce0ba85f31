/*
 * Provides signing, certificate listing and certificate validation over a keystore, a chain
 * manager, a trust manager, a CRL downloader and an optional time-stamping service
 * (Protocolizadora). The no-argument constructor wires the downloader with its memory CRL cache,
 * the chain manager and the trust manager. The keystore must be supplied with setKeystore and
 * activated with inicializa() before any method that goes through getKeyStore(). Validation runs
 * in a fixed order: common checks on the certificate and its chain, then validity dates of every
 * chain member against one reference date, then revocation of each non-self-signed chain member
 * through CRLs. The reference date comes from the Protocolizadora when one is set, otherwise from
 * the local clock or from the caller, and CRLs are either fetched per certificate or passed in.
 * Signing checks the input, looks up the private key and chain, optionally gathers CRLs and hands
 * everything to a CAdES or raw RSA generator.
 */
package br.jus.trt3.assinatura.custom;

import br.jus.trt3.assinatura.api.AlgoritmoAssinatura;
import br.jus.trt3.assinatura.api.AplicaCarimboDeTempo;
import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.AssinaturaDigitalService;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.CodigoStatusCertificado;
import br.jus.trt3.assinatura.api.DataDeReferenciaForaDoIntervaloException;
import br.jus.trt3.assinatura.api.DefaultStatus;
import br.jus.trt3.assinatura.api.FonteDataReferencia;
import br.jus.trt3.assinatura.api.FormatoAssinatura;
import br.jus.trt3.assinatura.api.ResultadoAssinatura;
import br.jus.trt3.assinatura.api.StatusCertificado;
import br.jus.trt3.assinatura.api.TipoServicoAssinatura;
import br.jus.trt3.assinatura.api.cadeia.CadeiaCertificados;
import br.jus.trt3.assinatura.api.cadeia.GerenciadorCadeiaCertificados;
import br.jus.trt3.assinatura.api.keystore.KeyStore;
import br.jus.trt3.assinatura.api.lcr.BaixadorDeLCR;
import br.jus.trt3.assinatura.api.lcr.CacheLCR;
import br.jus.trt3.assinatura.api.lcr.DefaultBaixadorDeLCR;
import br.jus.trt3.assinatura.api.lcr.LCR;
import br.jus.trt3.assinatura.api.lcr.MemoryCacheLCR;
import br.jus.trt3.assinatura.api.protocolizadora.CarimboDeTempoException;
import br.jus.trt3.assinatura.api.protocolizadora.CarimboTempo;
import br.jus.trt3.assinatura.api.protocolizadora.Protocolizadora;
import br.jus.trt3.assinatura.api.trust.GerenciadorCertificadosConfiaveis;
import br.jus.trt3.assinatura.custom.protocolizadora.CarimboDeTempoHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.encoders.Hex;

/**
 * Implementação dos serviços disponibilizados pela API do Serviço de Assinatura Digital.
 *
 */
public class Trt3AssinaturaDigitalService implements AssinaturaDigitalService {

	private static Log log = LogFactory.getLog(Trt3AssinaturaDigitalService.class);
	/**
	 * Set only by inicializa and cleared only by finaliza; getKeyStore refuses to hand out the
	 * keystore while it is false.
	 */
	private boolean inicializado = false;

	/**
	 * No constructor creates this; setKeystore must be called before inicializa(), which
	 * dereferences it without a null check.
	 */
	private KeyStore keyStore;
	private Protocolizadora protocolizadora;
	private BaixadorDeLCR baixador;
	private GerenciadorCadeiaCertificados chainManager;
	private GerenciadorCertificadosConfiaveis trustManager;
	/**
	 * Both constructors assign this field again, so this initial value is replaced before
	 * construction completes.
	 */
	private TipoServicoAssinatura tipoServicoAssinatura = new TipoServicoAssinatura(
			AplicaCarimboDeTempo.SE_DISPONIVEL, FonteDataReferencia.MELHOR_ESFORCO);
	protected String nomeAcionador;
	protected String nomeAssinador;

	/**
	 * Cria uma instância da implementação padrão do Serviço de Assinatura Digital.
	 *
	 * @throws AssinaturaDigitalException Em caso de erro ao obter dados do keystore ou certificado.
	 */
	public Trt3AssinaturaDigitalService() throws AssinaturaDigitalException {

		this.log.trace(">> Trt3AssinaturaDigitalService()");

		// The provider list is JVM-wide; looking it up by the name BC first keeps repeated
		// construction from registering Bouncy Castle more than once.
		if (Security.getProvider("BC") == null) {
			this.log.warn("Registrando o provider BC.");
			/* Disponibiliza um provider para o bouncycastle */
			Security.addProvider(new BouncyCastleProvider());
		}

		/* A política de validação de certificados aqui escolhida prevê que seja usado um CACHE DE LCR
		 * que é consultado ANTES de tentar baixar-se uma nova lista do servidor.
		 */
		this.baixador = new DefaultBaixadorDeLCR();
		// The downloader and its cache both get the factory returned by
		// Trt3LCRFactory.getInstance(); the cache is held by the downloader, and getCacheCrl and
		// setCacheCrl later read and replace it through the downloader.
		this.baixador.setLCRFactory(Trt3LCRFactory.getInstance());
		final CacheLCR cache = new MemoryCacheLCR();
		cache.setLCRFactory(Trt3LCRFactory.getInstance());
		this.baixador.setCacheCrl(cache);

		/* Disponibiliza um gerenciador de busca de certificados de CAs */
		this.chainManager = new Trt3GerenciadorCadeiaCertificados();
		// Gives the chain manager a reference back to this service;
		// setGerenciadorCadeiaCertificados does not repeat this for a replacement manager.
		this.chainManager.setService(this);

		/* Disponibiliza um gerenciador de certificados de CAs confiáveis. */
		this.trustManager = new Trt3GerenciadorCertificadosConfiaveis();
		((Trt3GerenciadorCertificadosConfiaveis) this.trustManager).setResourceName("/trustmanager/acs_confiaveis.jks");
		((Trt3GerenciadorCertificadosConfiaveis) this.trustManager).setResourcePassword("<SENHA_KEYSTORE>");
		// The keystore resource name and password are applied before initialize(), which runs once
		// here during construction.
		this.trustManager.setService(this);
		this.trustManager.initialize();

		/* Serviço default do componente assina digital.
		 * Protocoliza sempre; a data de referência é obtida por melhor esforço.
		 */
		this.tipoServicoAssinatura = new TipoServicoAssinatura(
				AplicaCarimboDeTempo.SEMPRE, FonteDataReferencia.MELHOR_ESFORCO);

		this.log.trace("<< Trt3AssinaturaDigitalService()");

	}

	/**
	 * Cria uma instância do Serviço de Assinatura Digital a partir do tipo de configuração para certificação
	 * e de onde serão obtidas datas de referência.
	 *
	 * @param tipoServicoAssinatura Tipo de configuração do serviço.
	 * @throws AssinaturaDigitalException Em caso de erro ao obter dados do keystore ou certificado.
	 */
	public Trt3AssinaturaDigitalService(TipoServicoAssinatura tipoServicoAssinatura) throws AssinaturaDigitalException {

		// Only the service type is stored: the BC provider is not registered and the CRL
		// downloader, chain manager and trust manager stay null, so they have to be supplied
		// through the setters before signing or validation.
		this.tipoServicoAssinatura = tipoServicoAssinatura;

	}

	public void inicializa() throws AssinaturaDigitalException {

		// Delegates without forcing a restart, so calling it on a started service does nothing.
		this.inicializa(false);

	}

	/**
	 * Idempotent unless forceRestart is true: a started service is then stopped through
	 * finaliza(), which resets the keystore, and started again. A KeyStoreException from the
	 * keystore is wrapped into AssinaturaDigitalException.
	 */
	public void inicializa(boolean forceRestart) throws AssinaturaDigitalException {
		try {
			this.log.trace(">> inicializa(boolean)");

			/* No caso especial em este método é chamado num serviço já inicializado
			 * é preciso (forceRestart==true) executar um simulacro de "reset" ou "reinicialização"
			 */
			if (forceRestart && this.isInicializado()) {
				this.log.debug("PARANDO o servico (forceRestart is true) ...");
				this.finaliza();
				// finaliza() is expected to leave the flag false; if it does not, the restart is
				// refused with IllegalStateException rather than silently keeping the old state.
				if (this.isInicializado()) {
					throw new IllegalStateException("Servico inicializado apos chamada a finaliza()");
				}
			}

			if (!this.inicializado) {
				this.log.debug("INICIANDO o servico ...");
				// A keystore that already reports itself initialized is reused as is; only one
				// that is not initialized gets initialized here.
				if (!this.keyStore.isInitialized()) {
					this.keyStore.initialize();
				}
				// The flag is set only after keystore initialization returned, so a
				// KeyStoreException leaves the service not started.
				this.inicializado = true;
			}
			else {
				this.log.trace("IGNORANDO: já está inicializado.");
			}

			this.log.trace("<< inicializa(boolean)");

		} catch (KeyStoreException e) {
			throw new AssinaturaDigitalException(e);
		}
	}

	/**
	 * Does nothing on a stopped service. The keystore reference is kept after reset(), so a later
	 * inicializa() works on the same object again.
	 */
	public void finaliza() throws AssinaturaDigitalException {
		try {
			this.log.trace(">> finaliza()");

			if (this.isInicializado()) {
				// A started service has a keystore, since inicializa dereferences it; a null here
				// means the field was replaced through setKeystore(null) after starting.
				if (this.keyStore == null) {
					throw new IllegalStateException("KeyStore nula em servico inicializado.");
				}
				this.keyStore.reset();
				this.inicializado = false;
			}
			else {
				this.log.trace("IGNORANDO: não está inicializado.");
			}

			this.log.trace("<< finaliza()");

		} catch (KeyStoreException e) {
			throw new AssinaturaDigitalException(e);
		}
	}

	public boolean isInicializado() throws AssinaturaDigitalException {

		return this.inicializado;

	}

	/**
	 * Throws the unchecked IllegalStateException, not AssinaturaDigitalException, when called
	 * before inicializa(); the keystore accesses in the signing and listing methods all go through
	 * here.
	 */
	public KeyStore getKeyStore() throws AssinaturaDigitalException {

		if (!this.isInicializado()) {
			throw new IllegalStateException("Serviço não está inicializado.");
		}

		return this.keyStore;

	}

	@Override
	public GerenciadorCertificadosConfiaveis getGerenciadorCertificadosConfiaveis() {

		return this.trustManager;

	}

	/**
	 * Unlike the chain manager setter, a non-null manager gets this service set on it; null is
	 * stored and left unlinked.
	 */
	public void setGerenciadorCertificadosConfiaveis(GerenciadorCertificadosConfiaveis gerenciador) {

		this.trustManager = gerenciador;
		if (this.trustManager != null) {
			this.trustManager.setService(this);
		}

	}

	@Override
	public GerenciadorCadeiaCertificados getGerenciadorCadeiaCertificados() {

		return this.chainManager;

	}

	public void setGerenciadorCadeiaCertificados(GerenciadorCadeiaCertificados gerenciadorCadeiaCertificados) {

		this.chainManager = gerenciadorCadeiaCertificados;

	}

	/**
	 * Wraps each signing certificate from the keystore through createCertificado, keeping the
	 * keystore's order. Requires a started service; a KeyStoreException is logged and wrapped.
	 */
	public List<Certificado> getCertificados() throws AssinaturaDigitalException {

		try {
			List<Certificado> certificados = new ArrayList<Certificado>();
			List<X509Certificate> certificates = this.getKeyStore().listSigningCertificates();
			for (X509Certificate certificate : certificates) {
				certificados.add(createCertificado(certificate));
			}
			return certificados;

		} catch (KeyStoreException e) {
			this.log.error(e);
			throw new AssinaturaDigitalException(e);
		}

	}

	/**
	 * Keeps only certificates that carry a CPF and pass validaCertificado with the default time
	 * source. Because the CPF test comes first, certificates without one never go through the
	 * chain, time and CRL work of validation. An exception while validating any certificate aborts
	 * the whole listing.
	 */
	public List<Certificado> getCertificadosValidos() throws AssinaturaDigitalException {

		List<Certificado> lista = new ArrayList<Certificado>();

		for (Certificado certificado : this.getCertificados()) {
			if (certificado.isECpf() && this.validaCertificado(certificado).isValido()) {
				lista.add(certificado);
			}
		}

		return lista;

	}

	public List<Certificado> getCertificados(String cpf) throws AssinaturaDigitalException {

		this.log.trace(">>> getCertificados(" + cpf + ")");

		List<Certificado> certificadosComEsseCpf = new ArrayList<Certificado>();

		for (Certificado certificado : this.getCertificados()) {

			if (certificado.isECpf()) {
				this.log.trace("CPF no certificado: " + certificado.getCpf());
			}
			else {
				this.log.trace("CPF não encontrado no certificado");
			}

			// isECpf() is tested first so getCpf() is only read from certificates that have a CPF;
			// the match is an exact equals() comparison with the value passed in.
			if (certificado.isECpf() && certificado.getCpf().equals(cpf)) {
				certificadosComEsseCpf.add(certificado);
			}
		}

		return certificadosComEsseCpf;
	}

	/**
	 * Validates only the certificates already matched by CPF, using
	 * validaCertificado(Certificado), so the time reference comes from the Protocolizadora when
	 * one is set.
	 */
	public List<Certificado> getCertificadosValidos(String cpf) throws AssinaturaDigitalException {

		List<Certificado> lista = new ArrayList<Certificado>();

		for (Certificado certificadoComEsseCpf : this.getCertificados(cpf)) {
			if (this.validaCertificado(certificadoComEsseCpf).isValido()) {
				lista.add(certificadoComEsseCpf);
			}
		}

		return lista;
	}

	public String getNomeAcionador() {
		return this.nomeAcionador;
	}

	public void setNomeAcionador(String nomeAcionador) {
		this.nomeAcionador = nomeAcionador;
	}

	public String getNomeAssinador() {
		return this.nomeAssinador;
	}

	public void setNomeAssinador(String nomeAssinador) {
		this.nomeAssinador = nomeAssinador;
	}

	/**
	 * Signs conteudo with the private key that the keystore holds for certificado and returns the
	 * signature with the signed bytes. Each failed input check throws AssinaturaDigitalException
	 * before the keystore is touched; a packaging other than CADES or RSA yields null instead of
	 * an exception.
	 */
	public ResultadoAssinatura assinaConteudo(
			FormatoAssinatura formato, byte[] conteudo, Certificado certificado) throws AssinaturaDigitalException {

		this.log.trace("Entrou em assinaConteudo");

		// ETAPA 1: VERIFICACOES DE SANIDADE

		this.log.debug("ETAPA 1: Verificacoes de sanidade.");

		if (formato == null) {
			this.log.debug("Impossível assinar: formato da assinatura nulo");
			throw new AssinaturaDigitalException("Impossível assinar: formato da assinatura não foi informado");
		}

		this.log.trace("Formato: " + formato.toString());

		if (formato.getAlgoritmo() == null) {
			this.log.debug("Impossível assinar: algoritmo da assinatura nulo");
			throw new AssinaturaDigitalException("Impossível assinar: algoritmo da assinatura não foi informado");
		}

		if (certificado == null) {
			this.log.debug("Impossível assinar: certificado não foi informado.");
			throw new AssinaturaDigitalException("Impossível assinar: certificado não foi informado.");
		}

		if (conteudo == null) {
			this.log.debug("Impossível assinar: conteúdo não foi informado.");
			throw new AssinaturaDigitalException("Impossível assinar: conteúdo não foi informado.");
		}

		// The algorithm decides whether the content is acceptable; this runs before hex decoding,
		// so for hash signing it sees the hex text.
		if (!formato.getAlgoritmo().isConteudoValido(conteudo)) {
			this.log.debug("Impossível assinar: hash não é um sha-1 com codificação hexadecimal.");
			throw new AssinaturaDigitalException("Impossível assinar: hash não é um sha-1 com codificação hexadecimal.");
		}

		// When a hash is signed, the input arrives as hex text and is decoded to raw bytes, e.g.
		// 40 hex characters become 20 bytes. The decoded array replaces conteudo, so both the
		// generator and the returned ResultadoAssinatura receive the raw bytes, not the hex.
		if (formato.getAlgoritmo().isAssinarHash()) {
			this.log.debug("Decodificar hash de hex string para array de byte");
			conteudo = Hex.decode(conteudo);
		}

		// ETAPA 2: OBTER ALIAS NA KEYSTORE

		this.log.debug("ETAPA 2: Buscando alias na keystore para o certificado do signatário ...");

		// getKeyStore() already throws IllegalStateException here if the service was not started,
		// outside the KeyStoreException handling below.
		this.log.trace("KeyStore class (api)          : " + this.getKeyStore().getClass().getName());

		// ETAPA 3: OBTER ALIAS E CHAVE PRIVADA NA KEYSTORE

		String signerAlias = null;
		PrivateKey chavePrivada = null;

		try {
			// A null alias means the certificate is not in this keystore; that
			// AssinaturaDigitalException is thrown inside the try but is not caught by the
			// KeyStoreException handler, so it propagates unchanged.
			signerAlias = this.getKeyStore().getAlias(certificado);
			if (null == signerAlias) {
				this.log.debug("Impossível assinar: certificado não foi encontrado na keystore.");
				throw new AssinaturaDigitalException("Impossível assinar: certificado não foi encontrado na keystore.");
			}
			// Chave privada usada pelo gerador da assinatura
			chavePrivada = this.getKeyStore().getChavePrivada(signerAlias);

		} catch (KeyStoreException e) {
			this.log.debug("Impossível assinar: erro ao buscar certificado na keystore :" + e.getMessage(), e);
			throw new AssinaturaDigitalException("Impossível assinar: erro ao buscar certificado na keystore :" + e.getMessage(), e);

		}

		this.log.debug("Alias localizado: " + signerAlias);

		// ETAPA 4: OBTER CADEIA DE CERTIFICADOS

		this.log.debug("ETAPA 4: Buscar a cadeia ...");

		CadeiaCertificados cadeia;

		// Obtém cadeia de certificados
		this.log.debug("Obtendo cadeia de certificados para anexar à assinatura ...");
		try {
			// The chain is attached to the signature; a failure to obtain it is rethrown with a
			// signing-specific message, keeping the cause.
			cadeia = this.getGerenciadorCadeiaCertificados().getCadeia(certificado);
			this.log.debug("Adicionando certificados à assinatura ...");
		} catch (AssinaturaDigitalException e) {
			this.log.error("Impossível assinar: erro ao obter a cadeia de certificados para anexação à assinatura.");
			throw new AssinaturaDigitalException("Impossível assinar: erro ao obter a cadeia de certificados para anexação à assinatura.", e);
		}

		// ETAPA 5: OBTER LCRs

		this.log.debug("ETAPA 5: Buscar as lcrs ...");

		List<LCR> lcrs = null;

		// Without CRLs requested, lcrs stays null and the generator receives null rather than an
		// empty list. With CRLs requested, getCrls demands a valid chain and throws if a
		// non-self-signed member has no obtainable CRL, which aborts the signing.
		if (!formato.isComLCR()) {
			this.log.warn("LCRs **não** serão anexadas à assinatura digital.");
		}
		else {
			this.log.debug("Obtendo listas de revogação para anexação à assinatura digital ...");
			try {
				lcrs = this.getCrls(certificado);
			} catch (AssinaturaDigitalException e) {
				this.log.debug("Impossível assinar: erro ao obter as listas de revogação para anexação à assinatura.");
				throw new AssinaturaDigitalException("Impossível assinar: erro ao obter as listas de revogação para anexação à assinatura.", e);
			}
		}

		// ETAPA 6: PREPARAR O BOUNCYCASTLE PARA ASSINATURA DIGITAL

		this.log.debug("ETAPA 7: Invocar o bouncycastle ...");

		GeradorAssinatura gerador = null;

		// Only the CADES generator receives this service; the raw RSA generator works from the
		// format alone.
		if (formato.getEmpacotamento().equals(FormatoAssinatura.Empacotamento.CADES)) {
			gerador = new Trt3GeradorCades(this, formato);
		}
		else if (formato.getEmpacotamento().equals(FormatoAssinatura.Empacotamento.RSA)) {
			gerador = new Trt3GeradorPuro(formato);
		}

		if (gerador != null) {
			byte[] assinatura = gerador.geraAssinatura(certificado, chavePrivada, cadeia, lcrs, conteudo);

			return new ResultadoAssinatura(conteudo, assinatura, formato.getAlgoritmo().isAssinarHash());
		}

		// Reached only when the packaging is neither CADES nor RSA.
		return null;
	}

	/**
	 * Needs a Protocolizadora; both precondition failures are reported as CarimboDeTempoException
	 * carrying an IllegalStateException or IllegalArgumentException as cause.
	 */
	public ResultadoAssinatura adicionaCarimboDeTempo(byte[] assinatura) throws CarimboDeTempoException {

		this.log.trace(">> adicionaCarimboDeTempo(byte[])");

		if (null == this.getProtocolizadora()) {
			throw new CarimboDeTempoException("Impossível adicionar carimbo de tempo.",
					new IllegalStateException("Protocolizadora não definida e consulta a ACT foi solicitada."));
		}

		if (null == assinatura) {
			throw new CarimboDeTempoException("Impossível adicionar carimbo de tempo.",
					new IllegalArgumentException("Impossível adicionar carimbo de tempo: objeto assinatura nulo."));
		}

		this.log.trace("Invocando protocolizadora ...");

		final byte[] assinaturaComCarimbo = this.getProtocolizadora().carimbaAssinatura(assinatura);

		this.log.trace("... obtida assinatura carimbada.");

		// The result carries no content and false for the hash flag, because only the already
		// signed bytes went through the Protocolizadora.
		return new ResultadoAssinatura(null, assinaturaComCarimbo, false);

	}

	/**
	 * Describes a signature as a FormatoAssinatura: bytes that parse as CMS SignedData are
	 * reported as CADES with the details read from them, and bytes that fail to parse with a
	 * CMSException are reported as raw RSA with an undetermined algorithm.
	 */
	@Override
	public FormatoAssinatura getTipoConteudoAssinado(byte[] assinatura)	throws AssinaturaDigitalException {

		try {

			final CMSSignedData sd = new CMSSignedData(assinatura);

			final boolean conteudoAnexado = !sd.isDetachedSignature();
			// The content counts as a signed hash when the encapsulated content type is the PKCS#7
			// digestedData OID; any other type means the content itself was signed.
			final boolean assinouHash = sd.getSignedContentTypeOID().equals(PKCSObjectIdentifiers.digestedData
					.toString());

			AlgorithmIdentifier digestAlgId = null;

			// Only the first digest algorithm in the set is used; a signature listing several is
			// classified by whichever the iterator yields first.
			if (sd.getDigestAlgorithmIDs().size() > 0) {
				Iterator<AlgorithmIdentifier> itr = sd.getDigestAlgorithmIDs().iterator();
				if (itr.hasNext()) {
					digestAlgId = itr.next();
				}
			}

			AlgoritmoAssinatura algoritmo = null;

			// A digest OID other than MD5, SHA-1, SHA-256 or SHA-512, or no digest algorithm at
			// all, leaves algoritmo null, and CADES receives that null.
			if (digestAlgId != null) {

				if (digestAlgId.getAlgorithm().getId().equals(CMSSignedDataGenerator.DIGEST_MD5)) {
					algoritmo = AlgoritmoAssinatura.MD5_RSA(assinouHash);
				}
				else if (digestAlgId.getAlgorithm().getId().equals(CMSSignedDataGenerator.DIGEST_SHA1)) {
					algoritmo = AlgoritmoAssinatura.SHA1_RSA(assinouHash);
				}
				else if (digestAlgId.getAlgorithm().getId().equals(CMSSignedDataGenerator.DIGEST_SHA256)) {
					algoritmo = AlgoritmoAssinatura.SHA256_RSA(assinouHash);
				}
				else if (digestAlgId.getAlgorithm().getId().equals(CMSSignedDataGenerator.DIGEST_SHA512)) {
					algoritmo = AlgoritmoAssinatura.SHA512_RSA(assinouHash);
				}
			}

			// Only the presence of at least one CRL is recorded; their contents are not inspected.
			final CollectionStore<X509CRLHolder> crLs = (CollectionStore<X509CRLHolder>) sd.getCRLs();
			final boolean possuiCRL = crLs.iterator().hasNext();

			// São tantos SignerInformations quanto for o número de assinaturas digitais
			// realizadas sobre o conteúdo do PKCS#7 em questão. Normalmente é uma só.
			final Iterator<SignerInformation> itrSignerInfos = sd.getSignerInfos().iterator();

			boolean possuiCarimbo = false;

			// With no signer infos the loop never runs and the signature is reported without a
			// time stamp.
			while (itrSignerInfos.hasNext()) {
				SignerInformation signerInfo = itrSignerInfos.next();
				CarimboTempo carimbo = CarimboDeTempoHelper.getCarimboFromSignerInformation(signerInfo);
				possuiCarimbo = (carimbo != null);
			}

			return FormatoAssinatura.CADES(algoritmo, conteudoAnexado, possuiCRL, possuiCarimbo);

		} catch (CMSException e) {
			// Então não é PKCS#7 válido
			return FormatoAssinatura.RSA(AlgoritmoAssinatura.Indeterminado());
		}

	}

	public Protocolizadora getProtocolizadora() {

		return this.protocolizadora;

	}

	public void setProtocolizadora(Protocolizadora valor) {

		this.protocolizadora = valor;
		// The LCR downloader, when there is one, receives the same Protocolizadora. A null value is
		// passed on as well.
		if (null != this.getBaixadorDeLCR()) {
			this.getBaixadorDeLCR().setProtocolizadora(valor);
		}
		this.log.debug("Protocolizadora setada: " + (null != valor ? valor.getClass().getName() : "null"));

	}

	/**
	 * Stores the keystore without initializing it; inicializa() does that.
	 */
	public void setKeystore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	/**
	 * Retorna a data atual a partir de uma ACT (se houver uma Protocolizadora), ou null, caso contrário.
	 */
	@Override
	public Date getDataAtual() throws AssinaturaDigitalException {

		Date dataAtual = null;

		// Each call goes to the Protocolizadora; the date is not cached here.
		if (null != this.getProtocolizadora()) {
			dataAtual = this.getProtocolizadora().getDataAtual().getTime();
		}

		return dataAtual;

	}

	public CacheLCR getCacheCrl() {

		// Returns null only when no downloader exists, as after the constructor that takes a
		// TipoServicoAssinatura.
		if (null != this.getBaixadorDeLCR()) {
			return this.getBaixadorDeLCR().getCacheCrl();
		}

		return null;

	}

	public void setCacheCrl(CacheLCR cache) {

		// Silently ignored when there is no downloader, since the cache lives in the downloader
		// rather than in this service.
		if (null != this.getBaixadorDeLCR()) {
			this.getBaixadorDeLCR().setCacheCrl(cache);
		}

	}

	/**
	 * Turns an X509 certificate into a Certificado for getCertificados and for the X509 validation
	 * overloads, so a subclass overriding it changes both.
	 */
	public Certificado createCertificado(X509Certificate x509Certificate) throws AssinaturaDigitalException {

		return new Trt3Certificado(x509Certificate);

	}

	public StatusCertificado validaCertificado(X509Certificate x509Certificate) throws AssinaturaDigitalException {

		Certificado certificado = this.createCertificado(x509Certificate);

		return this.validaCertificado(certificado);

	}

	public StatusCertificado validaCertificado(X509Certificate x509Certificate, boolean useLocalTime) throws AssinaturaDigitalException {

		Certificado certificado = this.createCertificado(x509Certificate);

		return this.validaCertificado(certificado, useLocalTime);

	}

	/**
	 * Defaults to the remote time source: the Protocolizadora is asked for the current date
	 * whenever one is set.
	 */
	public StatusCertificado validaCertificado(Certificado certificado) throws AssinaturaDigitalException {

		return this.validaCertificado(certificado, false);

	}

	/**
	 * Validates against the current moment. The three steps stop at the first failure and return
	 * its status; only a certificate passing the common, temporal and revocation checks gets OK.
	 * The revocation step fetches CRLs through the downloader and can throw instead of returning a
	 * status, e.g. when a chain member has no usable distribution point.
	 */
	public StatusCertificado validaCertificado(Certificado certificado, boolean useLocalTime)
			throws AssinaturaDigitalException {

		this.log.trace(">> validaCertificado(Certificado,boolean,useLocalTime)");
		this.log.trace("[DN  ] " + certificado.getSubjectDN());
		// TODO hashSHA1 é usado apenas para debug. Remover esta instrução depois.
		try {
			this.log.trace("[HASH] " + certificado.getHashSHA1HexEncoded());
		} catch (AssinaturaDigitalException ignored) {
			this.log.trace("[HASH] erro: " + ignored.getMessage());
		}
		this.log.trace("useLocalTime ? " + useLocalTime);

		StatusCertificado statusCertificado = new StatusCertificado();

		// PASSO 1: VALIDACAO COMUM

		CadeiaCertificados cadeia = this.getGerenciadorCadeiaCertificados().getCadeia(certificado);

		// Common validation must come first: it rejects an invalid or untrusted chain, and the
		// next steps iterate that same chain object.
		statusCertificado = this.validacaoComum(certificado, cadeia);

		if (!statusCertificado.isValido()) {
			this.log.warn("não é válido: falhou na validação comum: " + statusCertificado.getDescricao());
			return statusCertificado;
		}

		// PASSO 2: VALIDACAO TEMPORAL

		final Date rightNow;
		// With useLocalTime false the instant comes from the Protocolizadora when one is set;
		// without one, the local clock is used either way, with a warning.
		if (!useLocalTime && this.getProtocolizadora() != null) {
			this.log.debug("Consultando uma ACT para obter o timestamp atual.");
			rightNow = this.getProtocolizadora().getDataAtual().getTime();
		}
		else {
			this.log.warn("USANDO TIMESTAMP LOCAL PARA VERIFICACAO DE VALIDADE TEMPORAL.");
			rightNow = Calendar.getInstance().getTime();
		}
		this.log.debug(String.format("Now   : %1$tm %1$te,%1$tY", rightNow));

		// Every chain member is checked against the same instant, so an expired intermediate CA
		// fails the end certificate too.
		statusCertificado = this.validacaoTemporal(cadeia, rightNow);

		if (!statusCertificado.isValido()) {
			this.log.warn("não é válido: falhou na validação temporal: " + statusCertificado.getDescricao());
			return statusCertificado;
		}

		// PASSO 3: VALIDACAO DE REVOGACAO

		if (this.isCertificadoRevogado(certificado, useLocalTime)) {
			// The OK status returned by the temporal step is reused and only its code is changed.
			statusCertificado.setCodigoStatus(CodigoStatusCertificado.REVOGADO);
			this.log.warn("não é válido: certificado revogado (ou algum certificado na cadeia está revogado).");
			return statusCertificado;
		}

		// APROVA O CERTIFICADO

		this.log.info("Certificado passou todas as verificações do método.");
		statusCertificado.setCodigoStatus(CodigoStatusCertificado.OK);

		return statusCertificado;
	}

	/**
	 * Valida um certificado com base na lista de LCR e data de referência informadas.
	 *
	 * @param certificado Certificado a ser validado.
	 * @param lcrs Listas de certificados revogados.
	 * @param dataReferencia Data de referência para a validação do certificado.
	 * @return Resultado da verificação do certificado contra as LCRS informadas.
	 * @throws AssinaturaDigitalException Em caso de erro com a API.
	 */
	@Override
	public StatusCertificado validaCertificado(Certificado certificado,	List<LCR> lcrs, Date dataReferencia)
			throws AssinaturaDigitalException {

		// The caller fixes both the reference date and the CRLs, so this path asks no
		// Protocolizadora and downloads no CRL; the chain is still obtained from the chain
		// manager.
		this.log.trace(">> validaCertificado(Certificado,List<LCR>,Date)");
		this.log.trace("[DN  ] " + certificado.getSubjectDN());
		// TODO hashSHA1 é usado apenas para debug. Remover esta instrução depois.
		try {
			this.log.trace("[HASH] " + certificado.getHashSHA1HexEncoded());
		} catch (AssinaturaDigitalException ignored) {
			this.log.trace("[HASH] erro: " + ignored.getMessage());
		}

		StatusCertificado statusCertificado = new StatusCertificado();

		// PASSO 1: VALIDACAO COMUM

		CadeiaCertificados cadeia = this.getGerenciadorCadeiaCertificados().getCadeia(certificado);

		statusCertificado = this.validacaoComum(certificado, cadeia);

		if (!statusCertificado.isValido()) {
			this.log.warn("não é válido: falhou na validação comum: " + statusCertificado.getDescricao());
			return statusCertificado;
		}

		// PASSO 2: VALIDACAO TEMPORAL

		statusCertificado = this.validacaoTemporal(cadeia, dataReferencia);

		if (!statusCertificado.isValido()) {
			this.log.warn("não é válido: falhou na validação temporal: " + statusCertificado.getDescricao());
			return statusCertificado;
		}

		// PASSO 3: VALIDACAO DE REVOGACAO
		if (this.isCertificadoRevogado(certificado, lcrs, dataReferencia)) {
			// Reached only when a CRL valid on the date and verified against the issuer lists a
			// chain member; when no such CRL exists, isCertificadoRevogado throws
			// DataDeReferenciaForaDoIntervaloException instead, and it propagates out of this
			// method.
			statusCertificado.setCodigoStatus(CodigoStatusCertificado.REVOGADO);
			this.log.warn("não é válido: certificado revogado (ou algum certificado na cadeia está revogado).");
			return statusCertificado;
		}

		// APROVA O CERTIFICADO

		this.log.info("Certificado passou todas as verificações do método.");
		statusCertificado.setCodigoStatus(CodigoStatusCertificado.OK);

		return statusCertificado;

	}

	/**
	 * Collects one CRL per non-self-signed chain member. getCrl returns null only for self-signed
	 * certificates, so the null check just drops those; every other member either yields a CRL or
	 * aborts the whole call with an exception.
	 */
	public List<LCR> getCrls(Certificado certificado) throws AssinaturaDigitalException {

		this.log.trace(">> getCrls(Certificado)");

		List<LCR> lcrs = new ArrayList<LCR>();

		CadeiaCertificados cadeia = this.getGerenciadorCadeiaCertificados().getCadeia(certificado);

		// Requires the chain status to be valid; getCrlsCadeia instead tests completeness.
		if (cadeia.getStatus().isValido()) {
			for(Certificado c : cadeia.getCertificados()) {
				LCR lcr = this.getCrl(c);
				if (lcr != null) {
					lcrs.add(lcr);
				}
			}
		}
		else {
			throw new AssinaturaDigitalException("As cadeias de confiança não estão completas, portanto não é possível obter a lista de CRLs.");
		}

		this.log.trace("<< getCrls(Certificado)");

		return lcrs;

	}

	public List<LCR> getCrlsCadeia(Certificado certificado) throws AssinaturaDigitalException {

		this.log.trace(">> getCrlsCadeia(Certificado)");

		List<LCR> lcrs = new ArrayList<LCR>();

		CadeiaCertificados cadeia = this.getGerenciadorCadeiaCertificados().getCadeia(certificado);

		if (cadeia.isCompleta()) {
			for(Certificado c : cadeia.getCertificados()) {
				// Self-signed members are skipped before getCrl, which would also return null for
				// them.
				if (c.isAutoAssinado()) {
					continue;
				}
				LCR lcr = this.getCrl(c);
				if (lcr != null) {
					lcrs.add(lcr);
				}
			}
		}
		else {
			throw new AssinaturaDigitalException("getCrlsCadeia::Cadeia de certificação incompleta ou indisponível.");
		}

		this.log.trace("<< getCrlsCadeia(Certificado)");

		return lcrs;

	}

	/**
	 * Fetches the CRL for a certificate from that certificate's own distribution points.
	 * Self-signed certificates get null; for any other certificate the result is never null,
	 * because an empty or unusable point list or a download that yields nothing throws
	 * AssinaturaDigitalException.
	 */
	protected LCR getCrl(Certificado certificado) throws AssinaturaDigitalException {

		this.log.trace(">> getCrl(Certificado)");
		this.log.trace("Buscando LCR para certificado: " + certificado.getSubjectDN());

		LCR lcr = null;

		if (!certificado.isAutoAssinado()) {
			// Lista obrigatória de pontos de distribuição das CRLs
			List<String> pontosDeDistribuicao = certificado.getPontosDeDistribuicaoLCR();

			if(pontosDeDistribuicao.isEmpty()) {
				this.log.warn("Lista de pontos de distribuição vazia para: " + certificado.getSubjectDN());
				throw new AssinaturaDigitalException("Impossivel verificar revogação: sem pontos de distribuição para: " + certificado.getSubjectDN());
			}

			List<URL> urlPontosDeDistribuicao = new ArrayList<URL>();

			// Every well-formed URL is kept in the certificate's order; e.g. two points with one
			// malformed leave one URL and the lookup proceeds.
			for(String pontoDeDistribuicao : pontosDeDistribuicao) {
				// Procura por pelo menos uma URL válida no conjunto de pontos de distribuição
				try {
					urlPontosDeDistribuicao.add(new URL(pontoDeDistribuicao));
				} catch (MalformedURLException ignored) {
					this.log.warn("IGNORANDO ERRO: Ponto de distribuição não é uma URL válida: " + pontoDeDistribuicao);
				}
			}

			if(urlPontosDeDistribuicao.isEmpty()) {
				this.log.warn("Lista de urls de pontos de distribuição vazia para: " + certificado.getSubjectDN());
				throw new AssinaturaDigitalException("Impossivel verificar revogação: sem urls de pontos de distribuição para " + certificado.getSubjectDN());
			}

			// The whole URL list goes to the downloader in one call; with the setup from the
			// no-argument constructor its cache is consulted before any download, and the point
			// actually used is logged below.
			lcr = this.getBaixadorDeLCR().obterLCR(urlPontosDeDistribuicao);

			if (null == lcr) {
				throw new AssinaturaDigitalException("Não foi possível obter uma LCR para o certificado " + certificado.getNome() + ", emitido por " + certificado.getEmissorDN());
			}

			this.log.trace("LCR encontrada com pto de distribuição: "+lcr.getPontoDeDistribuicao());
			this.log.trace("LCR obtida no cache ? " + lcr.isObtidaDoCache());

		} else {
			this.log.trace("Ignorando busca de LCR para certificado auto-assinado.");
		}

		this.log.trace("<< getCrl(Certificado)");

		return lcr;

	}

	/**
	 * Null is rejected because getCrl dereferences the downloader. A downloader set here does not
	 * receive the current Protocolizadora; only setProtocolizadora passes it on.
	 */
	public void setBaixadorDeLCR(BaixadorDeLCR baixadorDeLCR) {

		if (null == baixadorDeLCR) {
			throw new IllegalArgumentException("AssinaturaDigitalService requer um BaixadorDeLCR não-nulo.");
		}

		this.baixador = baixadorDeLCR;

	}

	public BaixadorDeLCR getBaixadorDeLCR() {

		return this.baixador;

	}

	/**
	 * Checks every non-self-signed chain member against the CRL found through its own distribution
	 * points and stops at the first revoked one. A chain that is invalid or incomplete raises
	 * AssinaturaDigitalException rather than returning false.
	 */
	public boolean isCertificadoRevogado(Certificado certificado, boolean useLocalTime) throws AssinaturaDigitalException {

		this.log.trace(">> isCertificadoRevogado(Certificado, boolean)");

		if (null == certificado) {
			throw new IllegalArgumentException("Impossível verificar revogação de certificado nulo.");
		}

		if (null == certificado.getX509Certificate()) {
			throw new IllegalArgumentException("Impossível verificar revogação de certificado: formato incorreto ou não inicializado.");
		}

		// busca a cadeia
		CadeiaCertificados cadeia = this.getGerenciadorCadeiaCertificados().getCadeia(certificado);

		if (!cadeia.getStatus().isValido()) {
			this.log.debug("Impossivel verificar revogação: cadeia inválida: " + cadeia.getStatus().getDescricao());
			throw new AssinaturaDigitalException("Impossivel verificar revogação: cadeia inválida: " + cadeia.getStatus().getDescricao());
		}

		if (!cadeia.isCompleta()) {
			this.log.debug("Impossivel verificar revogação: cadeia incompleta.");
			throw new AssinaturaDigitalException("Impossivel verificar revogação: cadeia incompleta.");
		}

		// testa cada ca presente na cadeia
		boolean revogado = false;
		CAS:
		for(Certificado c : cadeia.getCertificados()) {

			// pula todos auto-assinados inclusive a root
			if (c.isAutoAssinado()) {
				continue CAS;
			}

			// tenta obter a lcr da CA
			LCR lcr = this.getCrl(c);
			if (lcr != null) {

				// For a chain of end certificate, intermediate and root, the end certificate and
				// the intermediate are each checked once and the root is skipped as self-signed.
				X509CRL x509Crl = lcr.getX509CRL();

				if (x509Crl.isRevoked(c.getX509Certificate())) {
					log.warn("Certificado REVOGADO: "+c.getSubjectDN());
					revogado = true;
					// The remaining members are neither fetched nor checked once one is found
					// revoked.
					break;
				}

			}

		}

		if (!revogado) {
			this.log.debug("certificado (e cadeia) não encontrado em nenhuma lista de revogação.");
		}

		return revogado;

	}

	/**
	 * Checks revocation against caller-supplied CRLs at a fixed date, without downloading. Only
	 * CRLs valid at dataReferencia are considered, and each non-self-signed chain member must find
	 * one issued by its issuer and signed with that issuer's key; otherwise
	 * DataDeReferenciaForaDoIntervaloException is thrown rather than false returned.
	 */
	public boolean isCertificadoRevogado(Certificado certificado, List<LCR> lcrs, Date dataReferencia) throws AssinaturaDigitalException {

		this.log.trace(">> isCertificadoRevogado(Certificado, List<LCR>, Date)");

		if (null == certificado) {
			throw new IllegalArgumentException("Impossível verificar revogação de certificado nulo.");
		}

		if (null == certificado.getX509Certificate()) {
			throw new IllegalArgumentException("Impossível verificar revogação de certificado: formato incorreto ou não inicializado.");
		}

		// busca a cadeia
		CadeiaCertificados cadeia = this.getGerenciadorCadeiaCertificados().getCadeia(certificado);

		if (!cadeia.getStatus().isValido()) {
			this.log.debug("impossivel verificar revogação: cadeia inválida: " + cadeia.getStatus().getDescricao());
			throw new AssinaturaDigitalException("impossivel verificar revogação: cadeia inválida: " + cadeia.getStatus().getDescricao());
		}

		if (!cadeia.isCompleta()) {
			this.log.debug("Impossivel verificar revogação: cadeia incompleta.");
			throw new AssinaturaDigitalException("Impossivel verificar revogação: cadeia incompleta.");
		}

		// Se não há LCR na data de referência, bloqueia a validação do certificado. Mais pra frente temos outro teste para
		// cada certificado
		List<LCR> lcrsTemporalmenteValidas = new ArrayList<LCR>();
		for(LCR lcr : lcrs) {
			if (lcr.isValidaNaData(dataReferencia)) {
				lcrsTemporalmenteValidas.add(lcr);
			}
		}

		// When no CRL at all is valid on the date, the exception names the certificate being
		// validated; the per-member failure further down names the chain member instead.
		if (lcrsTemporalmenteValidas.isEmpty()) {
			this.log.debug("Nenhuma LCR temporalmente válida em: " + dataReferencia);
			DataDeReferenciaForaDoIntervaloException e =
					new DataDeReferenciaForaDoIntervaloException("Impossível verificar revogação: nenhuma LCR válida na data de referência " + dataReferencia);
			e.setDataDeReferencia(dataReferencia);
			e.setCertificado(certificado);
			throw e;
		}

		// testa cada ca presente na cadeia contra a lcr em cadeia
		boolean revogado = false;
		CAS:
		for(Certificado c : cadeia.getCertificados()) {

			// pula todos auto-assinados inclusive a root
			if (c.isAutoAssinado()) {
				continue CAS;
			}

			// tenta obter a lcr correta para o certificado, assumindo que um
			// par (CA,CRL) é determinado pela comparação do DN do emissor da LCR com o issuer DN do certificado
			LCR lcrReferencia = null;

			// Obtém o certificado da CA
			Certificado emissor = cadeia.getCertificado(c.getEmissorDN());

			// The issuer's certificate is looked up in the chain by the member's issuer DN because
			// its public key is needed to verify the CRL signature.
			if (null == emissor) {
				// Como já é conhecido que a cadeia é válida, não deveria acontecer
				throw new AssinaturaDigitalException("impossivel verificar revogação: a cadeia de certificados está quebrada.");
			}

			LCRS:
			for (LCR lcr : lcrsTemporalmenteValidas) {

				// A CRL is a candidate only when its issuer DN equals the member's issuer DN; it
				// is accepted only if its signature also verifies with that issuer's public key.
				if (!lcr.getEmissorDN().equals(c.getEmissorDN())) {
					continue LCRS;
				}

				// Há uma lcr cujo emissor bate com o DN do emissor do certificado
				try {
					// verifica se a assinatura da lcr confere com a chave do emissor do certificado
					lcr.getX509CRL().verify(emissor.getX509Certificate().getPublicKey());
					// The first CRL that matches and verifies is used; a CRL whose verification
					// throws is logged and the search moves on to the next candidate.
					lcrReferencia = lcr;
				} catch (Exception ignored) {
					log.warn("impossivel verificar revogação: emissor da LCR não verificado pela assinatura: " + lcr.getX509CRL(), ignored);
					continue LCRS;
				}

				break LCRS;
			}

			// Example: if only a CRL from the root is valid on the date and the end certificate
			// comes first in the chain, it finds no CRL from its intermediate and this exception
			// is thrown before the intermediate is examined.
			if (null == lcrReferencia) {
				this.log.debug("Impossivel verificar revogação: não encontrada LCR válida na data de referência [" + dataReferencia + "] para o certificado " + c.getSubjectDN());
				DataDeReferenciaForaDoIntervaloException e =
						new DataDeReferenciaForaDoIntervaloException("Impossível verificar revogação: nenhuma LCR válida na data de referência " + dataReferencia);
				e.setDataDeReferencia(dataReferencia);
				e.setCertificado(c);
				throw e;
			}

			if (lcrReferencia.getX509CRL().isRevoked(c.getX509Certificate())) {
				log.warn("Certificado REVOGADO: "+c.getSubjectDN());
				revogado = true;
				break;
			}

		}

		if (!revogado) {
			this.log.debug("certificado (e cadeia) não encontrado em nenhuma lista de revogação.");
		}

		return revogado;

	}

	/**
	 * @param certificado Certificado a ser validado.
	 * @param cadeia Cadeia de certificados do certificado.
	 * @return Código indicando o status comum de validade.
	 */
	protected StatusCertificado validacaoComum(Certificado certificado, CadeiaCertificados cadeia) throws AssinaturaDigitalException {

		// Runs the checks that need no date: the certificate exists and is loaded, carries the
		// required extensions, has a valid chain and that chain is trusted. The first failing
		// check returns a status with its own code; passing all of them returns OK with a message.
		this.log.trace(">> validacaoComum(Certificado)");

		StatusCertificado statusCertificado = new StatusCertificado();

		if (null == certificado) {
			// Não quero passar adiante um certificado nulo
			statusCertificado.setCodigoStatus(CodigoStatusCertificado.NULO);
			this.log.debug("não é válido: nulo");
			return statusCertificado;
		}

		if (null == certificado.getX509Certificate()) {
			// Objeto X509Certificate ainda não disponível
			statusCertificado.setCodigoStatus(CodigoStatusCertificado.NAO_INICIALIZADO);
			this.log.debug("não é válido: objeto X509Certificate eh nulo");
			return statusCertificado;
		}

		if (!certificado.possuiExtensoesObrigatorias()) {
			// Não possui extensoes obrigatórias
			statusCertificado.setCodigoStatus(CodigoStatusCertificado.NAO_POSSUI_EXTENSOES);
			this.log.warn("não é válido: não possui extensoes obrigatórias: " + certificado.getSubjectDN());
			return statusCertificado;
		}

		this.log.debug("cadeia de certificados recuperada com status: " + cadeia.getStatus().isValido());

		// The chain is passed in rather than fetched, so both validaCertificado overloads test the
		// same chain object they later use for the temporal step.
		if (!cadeia.getStatus().isValido()) {
			statusCertificado.setCodigoStatus(CodigoStatusCertificado.CADEIA_INDISPONIVEL);
			this.log.debug("não é válido: a cadeia de certificados não foi obtida para completar a validação.");
			return statusCertificado;
		}

		// verifica se a cadeia pertence ao conjunto de ACs reconhecidas como confiáveis
		if (!this.getGerenciadorCertificadosConfiaveis().isCadeiaConfiavel(cadeia)) {
			// Besides the returned status, the chain object itself is marked invalid, so any later
			// reader of cadeia.getStatus() also sees it as not trusted.
			statusCertificado.setCodigoStatus(CodigoStatusCertificado.NAO_CONFIAVEL);
			// O motivo neste caso deve estar no próprio status da cadeia
			cadeia.setStatus(new DefaultStatus(false, "Cadeia não confiável"));
			this.log.debug("Cadeia de certificados não é confiável.");
			return statusCertificado;
		}

		this.log.debug("Certificado passou na validação comum ...");

		statusCertificado.setCodigoStatus(CodigoStatusCertificado.OK);
		statusCertificado.setMensagemValidacao("Validação comum OK");

		return statusCertificado;

	}

	/**
	 * @param cadeia Cadeia de certificados a ser validada.
	 * @param dataReferencia Data de referência para validação.
	 * @return Código indicando o status temporal de validade.
	 */
	protected StatusCertificado validacaoTemporal(CadeiaCertificados cadeia, Date dataReferencia) {

		// Checks each chain member's validity period against dataReferencia and stops at the first
		// failure. Position k selects the code: index 0 gives PREMATURO or VENCIDO, any later
		// index CA_PREMATURO or CA_VENCIDO; e.g. a chain whose second member expired yields
		// CA_VENCIDO with k = 1. An empty chain passes with OK.
		this.log.trace(">> validacaoTemporal(CadeiaCertificados,Date)");

		StatusCertificado statusCertificado = new StatusCertificado();

		boolean testeDeExpiracaoOK = true;

		int k = 0;

		for (Certificado c : cadeia.getCertificados()) {
			try{
				// chama o método checkValidity pra ver se está expirado ou ainda não está vigente
				c.getX509Certificate().checkValidity(dataReferencia);
			} catch (CertificateNotYetValidException e){
				testeDeExpiracaoOK = false;
				statusCertificado.setCodigoStatus(k == 0 ? CodigoStatusCertificado.PREMATURO : CodigoStatusCertificado.CA_PREMATURO);
				this.log.debug("não é válido: Certificado [" + k + "] ainda não é válido: " + c.getSubjectDN());
				this.log.debug(String.format("Start : %1$tm %1$te,%1$tY", c.getDataInicioValidade()));
			} catch (CertificateExpiredException e) {
				testeDeExpiracaoOK = false;
				statusCertificado.setCodigoStatus(k == 0 ? CodigoStatusCertificado.VENCIDO : CodigoStatusCertificado.CA_VENCIDO);
				this.log.debug("não é válido: Certificado [" + k + "] expirado: " + c.getSubjectDN());
				this.log.debug(String.format("Ends  : %1$tm %1$te,%1$tY", c.getDataTerminoValidade()));
			}

			if(!testeDeExpiracaoOK){
				break;
			}

			k++;
		}

		// OK is set only when no member failed; otherwise the code set in the catch block stands.
		if(testeDeExpiracaoOK){
			this.log.trace("Validação temporal ok.");
			statusCertificado.setCodigoStatus(CodigoStatusCertificado.OK);
		}

		return statusCertificado;

	}

	public TipoServicoAssinatura getTipoServicoAssinatura() {
		return this.tipoServicoAssinatura;
	}

	public void setTipoServicoAssinatura(TipoServicoAssinatura tipoServicoAssinatura) {
		this.tipoServicoAssinatura = tipoServicoAssinatura;
	}

}
