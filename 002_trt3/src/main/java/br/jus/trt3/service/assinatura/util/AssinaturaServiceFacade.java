package br.jus.trt3.service.assinatura.util;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.AssinaturaDigitalService;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.FonteDataReferencia;
import br.jus.trt3.assinatura.api.FormatoAssinatura;
import br.jus.trt3.assinatura.api.ResultadoAssinatura;
import br.jus.trt3.assinatura.api.StatusCertificado;
import br.jus.trt3.assinatura.api.keystore.KeyStore;
import br.jus.trt3.assinatura.api.keystore.KeyStoreMSCAPI;
import br.jus.trt3.assinatura.api.keystore.KeyStorePKCS11;
import br.jus.trt3.assinatura.api.keystore.KeyStorePKCS12;
import br.jus.trt3.assinatura.api.keystore.pkcs11.DriverPKCS11;
import br.jus.trt3.assinatura.api.lcr.HttpCacheLCR;
import br.jus.trt3.assinatura.api.protocolizadora.CachingProtocolizadora;
import br.jus.trt3.assinatura.custom.Trt3AssinaturaDigitalService;
import br.jus.trt3.assinatura.custom.Trt3LCRFactory;
import br.jus.trt3.assinatura.custom.protocolizadora.ProxyProtocolizadora;
import br.jus.trt3.assinatura.custom.trust.CacheGerenciadorCertificadosConfiaveis;
import br.jus.trt3.nativemessaging.configuration.ConfigurationFacade;
import br.jus.trt3.nativemessaging.configuration.ConfigurationInfo;
import br.jus.trt3.nativemessaging.configuration.DriverPkcs11Info;
import br.jus.trt3.ti.arch.assinador.web.common.business.model.Documento;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStoreException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.stream.Collectors;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;

import org.apache.commons.lang.NotImplementedException;
import org.tinylog.Logger;

/**
 * Wraps one shared AssinaturaDigitalService. It observes ConfigurationFacade, so every
 * configuration change rebuilds the keystore through reconfigurar.
 */
public class AssinaturaServiceFacade implements Observer {

    //CONFIG DO ASSINADOR WEB
    private final String CONTEXTO_PROXY_PROTOCOLADORA = "/proxyProtocoladora";
    private final String CONTEXTO_CACHE_LCR = "/cacheLCR";
    private final String CONTEXTO_CADEIA_CONFIAVEL = "/cadeiaConfiavel";

    private static AssinaturaServiceFacade instance;

    private AssinaturaDigitalService assDigitalService;
    private PinCallbackHandler pinCallbackHandler;

    /**
     * Returns a singleton with initialized service
     */
    public static AssinaturaServiceFacade getInstance() {
        // Observer registration and the first reconfigurar run only when the instance is created.
        // Later calls return the same object without reconfiguring.
        if (instance == null) {
            instance = new AssinaturaServiceFacade();
            //ouvir alterações nas configurações
            ConfigurationFacade.getInstance().addObserver(instance);
            instance.reconfigurar();
        }
        return instance;
    }

    /**
     * A failure building the service is logged, not thrown, and leaves assDigitalService and
     * pinCallbackHandler null.
     */
    private AssinaturaServiceFacade() {
        Logger.trace("Entrou em AssinaturaServiceFacade");
        Logger.debug("Criar instância do Trt3AssinaturaDigitalService");
        try {
            assDigitalService = new Trt3AssinaturaDigitalService();
            pinCallbackHandler = new PinCallbackHandler();
        } catch (AssinaturaDigitalException ex) {
            Logger.error(ex, "Erro ao criar instância do serviço de assinatura digital");
        }
    }

    /**
     * Finalizes an initialized service, then picks the keystore. A PKCS12 file wins over the
     * provider setting, MSCAPI comes next, and anything else uses PKCS11. Errors are logged, not
     * thrown.
     */
    public void reconfigurar() {
        Logger.trace("Entrou em reconfigurar");
        ConfigurationInfo configuracao = ConfigurationFacade.getInstance().getConfiguration();

        try {
            // On the first call the service is not yet initialized, so the teardown is skipped.
            if (assDigitalService.isInicializado()) {
                assDigitalService.finaliza();
            }

            Logger.debug("Configurar KeyStore");
            KeyStore ks = null;

            if (configuracao.isPKCS12Active()) { //se está configurado para "Usar KeyStore PKCS12"
                Logger.debug("Usar KeyStorePKCS12");
                //para usar pkcs12...
                KeyStorePKCS12 ksPkcs12 = new KeyStorePKCS12(configuracao.getPKCS12LocalFilePath());
                File pkcs12Path = new File(configuracao.getPKCS12LocalFilePath());
                // Each PKCS12 or PKCS11 setup replaces the handler, so later PIN prompts use the
                // one built here.
                pinCallbackHandler = new PinCallbackHandler(pkcs12Path.getAbsolutePath());
                ksPkcs12.setPinCallbackHandler(pinCallbackHandler);
                ks = ksPkcs12;
            } else if (configuracao.getProvider().equals(ConfigurationInfo.ProviderType.MSCAPI)) {
                Logger.debug("Usar KeyStoreMSCAPI");
                //usar o MSCAPI para acessar a System Key Ring
                KeyStoreMSCAPI ksMscapi = new KeyStoreMSCAPI();
                // The handler is left as it was, and assinaConteudo uses it for the MSCAPI
                // confirmation prompt.
                ks = ksMscapi;
            } else {
                Logger.debug("Usar KeyStorePKCS11");
                //usar o PKCS11 diretamente com o driver
                KeyStorePKCS11 ksPkcs11 = new KeyStorePKCS11();
                List<String> userDriversPathList = configuracao.getUserPKCS11DriversList()
                        .stream()
                        .map(DriverPkcs11Info::getPath)
                        .collect(Collectors.toList());
                ksPkcs11.setDriversPersonalizados(userDriversPathList);

                pinCallbackHandler = new PinCallbackHandler();
                ksPkcs11.setPinCallbackHandler(pinCallbackHandler);
                ks = ksPkcs11;
            }

            // The keystore must be set before inicializa, which opens it.
            assDigitalService.setKeystore(ks);

            Logger.debug("Inicializar serviço de assinatura digital");
            assDigitalService.inicializa();

        } catch (AssinaturaDigitalException ex) {
            Logger.error(ex, "Erro ao configurar o serviço de assinatura digital");
        }

    }

    public List<Certificado> getCertificados() throws AssinaturaDigitalException {

        List<Certificado> result = assDigitalService.getCertificados();
        //se for pkcs12 desautentica
        if (assDigitalService.getKeyStore() instanceof KeyStorePKCS12) {
            try {
                resetKeyStore();
            } catch (KeyStoreException ex) {
                Logger.error(ex, "Erro ao resetar a keystore");
            }
        }

        return result;
    }

    /**
     * Valida o certificado passado
     *
     * @param certificado
     */
    public StatusCertificado validaCertificado(Certificado certificado) throws AssinaturaDigitalException {

        return assDigitalService.validaCertificado(certificado);
    }

    /**
     * Encontra os certificados cujo CPF é o passado por parametro
     * @param cpf
     */
    public List<Certificado> encontraCertificados(String cpf) throws AssinaturaDigitalException {

        List<Certificado> result = assDigitalService.getCertificados(cpf);
        //se for pkcs12 desautentica
        if (assDigitalService.getKeyStore() instanceof KeyStorePKCS12) {
            try {
                resetKeyStore();
            } catch (KeyStoreException ex) {
                Logger.error(ex, "Erro ao resetar a keystore");
            }
        }

        return result;
    }

    
    /**
     * Realiza a assinatura digital dos conteúdo.
     *
     * @param urlCache URL base dos serviços de cache
     * @param formato Formato de assinatura dos documentos.
     * @param documentos Documentos que serão assinados
     * @param certificado Certificado usado na assinatura
     * @return Resultados de assinatura por hash do documento, ou null se for cancelado ou houver erro na keystore
     */
    public Map<String, ResultadoAssinatura> assinaConteudo(String urlCache,  FormatoAssinatura formato, List<Documento> documentos, Certificado certificado) throws AssinaturaDigitalException {
        Logger.trace("Entrou em assinaConteudo");

        ConfigurationInfo configuracao = ConfigurationFacade.getInstance().getConfiguration();

        try {
            KeyStore ks = assDigitalService.getKeyStore();

            // Com MSCAPI, força a solicitação do PIN a cada assinatura
            if (ks instanceof KeyStoreMSCAPI) {
                Logger.debug("Tipo de KeyStore == MSCAPI");
                // With PinType.ALWAYS, the reset makes the keystore prompt at signing time.
                // Otherwise the handler is called directly as a confirmation, and nothing is
                // signed unless it yields a password.
                if (configuracao.getPinTypeChoosen().equals(ConfigurationInfo.PinType.ALWAYS)) {
                    resetKeyStore(); //a flag para forçar redigitação
                } else { //se não forçou, vamos tentar usar um método que "sempre chama o campo de digitação de senha"
                    Logger.debug("Forçar a confirmação da assinatura por meio do PinCallbackHandler");
                    PasswordCallback pcall = new PasswordCallback(certificado.getNome(),
                            false);
                    Callback[] callbacks = new Callback[]{pcall};
                    try {
                        // If the handler throws before setting a password, the null check below
                        // returns null as for a cancel.
                        pinCallbackHandler.handle(callbacks);
                    } catch (Exception e) {
                        Logger.error(e, "Erro ao solicitar PIN");
                    }
                    if (pcall.getPassword() == null) {
                        //o usuário fechou a janela ou cancelou o digitação da senha do certificado
                        return null;
                    }
                }
            }

            Logger.debug("Configurar URL cache");
            // The cache services are rebuilt from urlCache on every call, before any document is
            // signed.
            setUrlCache(urlCache);

            // Results are keyed by hash, so two documents with the same hash keep only the last
            // result. The bytes signed are the hash string's, in the platform default charset. An
            // empty list gives an empty map.
            Map<String, ResultadoAssinatura> results = new HashMap<>();
            for (Documento documento : documentos) {
                Logger.debug("Assinar conteúdo");
                results.put(documento.getHash(), assDigitalService.assinaConteudo(formato, documento.getHash().getBytes(), certificado));
            }

            Logger.debug("Desautenticar da keystore");
            //se não for mscapi, desautentica
            if (!(ks instanceof KeyStoreMSCAPI)) {
                resetKeyStore();
            }

            return results;
        } catch (KeyStoreException ex) {
            Logger.error(ex, "Erro ao aplicar configurações de digitação de PIN");
            return null;
        } catch (AssinaturaDigitalException ex) {
            // Only the deepest cause is checked. A cancel there is rethrown as a new unchecked
            // PasswordCallbackCancelException without the wrapping chain, and any other error is
            // rethrown unchanged.
            Throwable cause = ex;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof PasswordCallbackCancelException) {
                Logger.info("Relançamento de exceção sobre cancelamento de PIN");
                throw new PasswordCallbackCancelException();
            } else {
                Logger.error(ex, "Erro ao aplicar configurações de digitação de PIN");
                throw ex;
            }
        }
    }

    public List<DriverPKCS11> getDriversPKCS11() {
        throw new NotImplementedException();
    }

    /**
     * Gerencia a lista de drivers no Assinador Web
     *
     * @param drivers Lista de drivers que deverão ser utilizados
     */
    public void setDriversPKCS11(List<DriverPKCS11> drivers) {
        throw new NotImplementedException();
    }

    /**
     * Adiciona uma entrada à lista de drivers disponíveis no Assinador Web
     *
     * @param driver Driver que deverá ser adicionado à lista de drivers
     */
    public void adicionaDriverPKCS11(DriverPKCS11 driver) {
        throw new NotImplementedException();
    }

    /**
     * Seleciona uma keystore baseado no MS Crypto API
     */
    public void usarMSCAPI() {
        throw new NotImplementedException();
    }

    /**
     * Seleciona uma Hardware Keystore baseada em PKCS11
     */
    public void usarPKCS11() {
        throw new NotImplementedException();
    }

    /**
     * Seleciona uma Keystore baseada em ficheiro PKCS#12
     *
     * @param caminhoKeyStore Nome absoluto do ficheiro PKCS12
     */
    public void usarPKCS12(String caminhoKeyStore) {
        throw new NotImplementedException();
    }

    
    public void resetKeyStore() throws KeyStoreException, AssinaturaDigitalException {
        //resetando o keyStore, ele deve "deslogar" do cartao
        //de esta forma, na próxima operação com o KeyStore se pede
        //o PIN outra vez.
        assDigitalService.inicializa(true);
    }

    /**
     * Builds the three cache clients from urlCache plus fixed contexts, e.g. a base of X gives
     * X/cacheLCR and X/cadeiaConfiavel. The service setters run last, so a failure anywhere above,
     * such as a null urlCache making a malformed URL, leaves the previous clients in place.
     */
    public void setUrlCache(String urlCache) {
        try {
            Logger.debug("Criar instância da ProxyProtocolizadora");
            ProxyProtocolizadora proxyProt = new ProxyProtocolizadora(urlCache + CONTEXTO_PROXY_PROTOCOLADORA);
            // Four retries. Every client here uses 10 * 1000 = 10000 ms for both connection and
            // read timeouts.
            proxyProt.setRetries(4);
            proxyProt.setConnectionTimeout(10 * 1000);
            proxyProt.setReadTimeout(10 * 1000);
            proxyProt.setFonteDataReferencia(FonteDataReferencia.MELHOR_ESFORCO);

            Logger.debug("Criar instância de CachingProtocolizadora");
            // The same caching protocolizadora is shared by the LCR cache and the service.
            CachingProtocolizadora cachingProt = new CachingProtocolizadora(proxyProt);

            Logger.debug("Criar instância do HttpCacheLCR");
            HttpCacheLCR cacheLcr = new HttpCacheLCR();
            cacheLcr.setConnectionTimeout(10 * 1000);
            cacheLcr.setReadTimeout(10 * 1000);
            cacheLcr.setLCRFactory(Trt3LCRFactory.getInstance());
            cacheLcr.setProtocolizadora(cachingProt);
            cacheLcr.setUrlServico(new URL(urlCache + CONTEXTO_CACHE_LCR));

            Logger.debug("Criar instância do CacheGerenciadorCertificadosConfiaveis");
            CacheGerenciadorCertificadosConfiaveis trustManager = new CacheGerenciadorCertificadosConfiaveis();
            trustManager.setConnectionTimeout(10 * 1000);
            trustManager.setReadTimeout(10 * 1000);
            trustManager.setUrlServico(urlCache + CONTEXTO_CADEIA_CONFIAVEL);

            Logger.debug("Configurar o assinaturaDigitalService");
            assDigitalService.setProtocolizadora(cachingProt);
            assDigitalService.setCacheCrl(cacheLcr);
            assDigitalService.setGerenciadorCertificadosConfiaveis(trustManager);

        } catch (MalformedURLException ex) {
            Logger.error(ex, "Error ");
        } catch (Exception e) {
            Logger.error(e, "Error ");
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        reconfigurar();
    }
}
