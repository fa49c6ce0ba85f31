package br.jus.trt3.assinatura.custom;

import br.jus.trt3.assinatura.api.Assinatura;
import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.AssinaturaDigitalService;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.CodigoStatusCertificado;
import br.jus.trt3.assinatura.api.DataDeReferenciaForaDoIntervaloException;
import br.jus.trt3.assinatura.api.DefaultAssinatura;
import br.jus.trt3.assinatura.api.DefaultPacoteAssinaturas;
import br.jus.trt3.assinatura.api.DefaultStatus;
import br.jus.trt3.assinatura.api.FormatoAssinatura;
import br.jus.trt3.assinatura.api.PacoteAssinaturas;
import br.jus.trt3.assinatura.api.Status;
import br.jus.trt3.assinatura.api.StatusCertificado;
import br.jus.trt3.assinatura.api.cadeia.CadeiaCertificados;
import br.jus.trt3.assinatura.api.cadeia.FonteCadeiaCertificados;
import br.jus.trt3.assinatura.api.lcr.LCR;
import br.jus.trt3.assinatura.api.protocolizadora.CarimboTempo;
import br.jus.trt3.assinatura.api.util.HashUtil;
import br.jus.trt3.assinatura.api.util.LCRUtil;
import br.jus.trt3.assinatura.custom.protocolizadora.CarimboDeTempoHelper;
import br.jus.trt3.assinatura.custom.protocolizadora.InternalCarimboDeTempoException;
import br.jus.trt3.assinatura.custom.util.BouncyCastleUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DERUTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.encoders.Hex;

/**
 * Validador para o formato CAdES
 */
public class ValidadorFormatoCades extends AbstractValidadorFormato {

    private static Log log = LogFactory.getLog(ValidadorFormatoCades.class);

    public ValidadorFormatoCades(AssinaturaDigitalService servico) {
        super(servico);
    }

    @Override
    public Status validaAssinatura(byte[] conteudo, byte[] assinatura, Date dataReferencia)
            throws AssinaturaDigitalException {

        log.trace(">> validaAssinatura(byte[], byte[], List<LCR>, Date)");

        // mensagem a ser preenchida apenas em caso de erro
        String result = null;

        // executa análise da assinatura
        PacoteAssinaturas pacote = analisaAssinatura(conteudo, assinatura, dataReferencia);

        // iteração sobre a lista de status de assinatura
        List<Assinatura> assinaturas = pacote.getAssinaturas();
        log.trace("validaAssinatura obteve uma lista com " + assinaturas.size()
                + " objetos br.jus.trt3.assinatura.api.Assinatura");
        
        verificacao: {
            if (!assinaturas.isEmpty()) {
                log.trace("iniciando loop de verificação ...");
                int indiceAssinatura = 0;
                for (Assinatura ass : assinaturas) {
                    log.trace("Verificando assinatura nro " + (indiceAssinatura++));
                    log.trace("Signatário : "
                            + (ass.getCertificado() != null ? ass.getCertificado().getNome() : "!sem certificado!"));
                    log.trace("Status     : " + (ass.getStatus() != null ? ass.getStatus().isValido() : "!sem status!"));
                    if (!ass.getStatus().isValido()) {
                        // assim que encontrar uma assinatura inválida, pare e conclua que a assinatura
                        // não é válida
                        result = (ass.getStatus().getDescricao() != null ? ass.getStatus().getDescricao()
                                : "!razão desconhecida!");
                        log.debug("Interrompendo loop com msg: " + result);
                        // nao precisa mais fazer loop
                        break verificacao;
                    }
                }
            } else {
                result = "Erro na validação.";
            }
        }

        log.trace("result == " + result);
        log.trace("<< validaAssinatura(byte[] documento, byte[] assinatura, Date referenciaDeTempo)");
        return new DefaultStatus(result == null ? true : false, result);
    }

    private void criaAssinatura(List<Assinatura> assinaturas, CadeiaCertificados cadeia, List<LCR> lcrs,
            Certificado certificado, CarimboTempo carimbo, Status status, Date dataAssinatura, Date signingTime) {
        assinaturas.add(new DefaultAssinatura(cadeia, lcrs, certificado, carimbo, status, status.getDescricao(),
                dataAssinatura, signingTime));
    }

    private Date obterSigningTime(SignerInformation signerInformation) {
        // obtém o tempo da assinatura da assinatura do signatário
        Date signingTimeResult = null;
        AttributeTable signedAttr = signerInformation.getSignedAttributes();

        Attribute signingTime = signedAttr != null ? signedAttr.get(CMSAttributes.signingTime) : null;
        if (signingTime != null) {
            Enumeration en = signingTime.getAttrValues().getObjects();
            while (en.hasMoreElements()) {
                Object obj = en.nextElement();
                if (obj != null) {
                    log.debug("Iterando sobre signingTime.getAttrValues().getObjects() -> " + obj.getClass().getName());
                }
                if (obj instanceof ASN1UTCTime) {
                    ASN1UTCTime asn1Time = (ASN1UTCTime) obj;
                    try {
                        signingTimeResult = asn1Time.getDate();
                        log.info("Data encontrada como DERUTCTime " + signingTimeResult);
                    } catch (ParseException e) {
                        log.debug("Erro ao fazer parse da data");
                        log.debug(e);
                    }
                } else if (obj instanceof DERUTCTime) {
                    DERUTCTime derTime = (DERUTCTime) obj;
                    try {
                        signingTimeResult = derTime.getDate();
                        log.info("Data encontrada como DERUTCTime " + signingTimeResult);
                    } catch (ParseException e) {
                        log.debug("Erro ao fazer parse da data");
                        log.debug(e);
                    }
                }
            }

        } else {
            log.debug("signingTime não encontrado...");
        }
        return signingTimeResult;
    }

    /**
     * Executa a análise de uma assinatura digital em formato CMS, validando todos
     * os certificados, carimbos de tempo, etc...
     * <p>
     * O objeto {@link PacoteAssinaturas} retornado contém uma lista de objetos
     * {@link Assinatura}.
     * 
     * @param assinatura       em formato CMS
     * @param conteudo         original autenticado pela assinatura
     * @param dataReferencia   de tempo para validação. Se desejar utilizar o
     *                         carimbo de tempo presente no documento, deve utilizar
     *                         o valor NULL
     * @return pacote com as assinaturas analisadas.
     * @throws AssinaturaDigitalException em caso de erro que impeça a validação da
     *                                    assinatura. Note que uma assinatura pode
     *                                    estar matematicamente correta e nao ser
     *                                    valida por falta de conformidade com
     *                                    certificados digitais ou falha do
     *                                    algoritmo de assinatura. Estes cenarios
     *                                    sao tratados retornando uma {@link Status}
     *                                    de falha para a {@link Assinatura}.
     *                                    Somente em caso de erros que impessam a
     *                                    conclusao da verificacao uma excessao deve
     *                                    ser lancada.
     */
    @Override
    public PacoteAssinaturas analisaAssinatura(byte[] conteudo, byte[] assinatura, Date dataReferencia)
            throws AssinaturaDigitalException {
        log.trace(">> analisaAssinatura(byte[],byte[],List<LCR>,Date)");
        Status status = null;

        if (assinatura == null) {
            throw new AssinaturaDigitalException("Impossível analisar assinatura digital: conteúdo nulo.");
        }
        if (conteudo == null) {
            throw new AssinaturaDigitalException("Impossível analisar assinatura digital: conteudo original nulo.");
        }

        FormatoAssinatura formato = service.getTipoConteudoAssinado(assinatura);

        List<Assinatura> assinaturas = new ArrayList<Assinatura>();

        CMSSignedData cmsSignedData = null;

        log.trace("Construindo objeto CMSSignedData para determinar tipo de assinatura detached ...");
        try {
            ContentInfo contentInfo = ContentInfo.getInstance(assinatura);
            cmsSignedData = new CMSSignedData(contentInfo);
        } catch (CMSException e) {
            String m = "Erro ao analisar assinatura digital: formato inválido. Msg: " + e.getMessage();
            log.error(m);
            throw new AssinaturaDigitalException(m, e);
        }

        // checa o tipo do conteúdo assinado: data ou digestedData

        log.trace("Determinando tipo: data ou digestedData ...");

        byte[] digestDoDocumento;

        if (!cmsSignedData.getSignedContentTypeOID().equals(PKCSObjectIdentifiers.digestedData.getId())) {
            // data: calcula o digest do conteúdo
            log.debug("Assinatura detached do tipo 'data'");
            digestDoDocumento = HashUtil.getSHA1(conteudo);
        } else {
            // digestedData: o conteúdo já é o digest em hexadecimal
            log.debug("Assinatura detached do tipo 'digestedData'");
            if (!HashUtil.verificaHashFormatoPadrao(conteudo)) {
                String m = "Erro ao analisar assinatura digital: assinatura 'digestedData' requer conteúdo na forma de um digest SHA-1 hexencoded uppercase.";
                log.error(m);
                throw new AssinaturaDigitalException(m);
            }
            digestDoDocumento = Hex.decode(conteudo);
        }

        // anexar o digest à assinatura
        // checar por: "To recap the RFC 3852 procedures when
        // encapsContentInfo eContent is absent and the SignerInfos of
        // SignedData is not empty:
        // To verify the signature, the corresponding attribute value
        // from one of the SignerInfos is used as the message digest
        // attribute. The digest of the content being "signed" is
        // computed for input to the signature algorithm. If the result
        // differs from the value of the message digest attribute, or if
        // there is not an attribute of the required type, then
        // verification fails."

        try {
            log.trace("Digest para validação determinado, atualizando objeto CMSSignedData com hash para validar ...");

            // injetamos o hash para validar.
            Map hashesMap = new HashMap();
            hashesMap.put(CMSSignedDataGenerator.DIGEST_SHA1, digestDoDocumento);
            cmsSignedData = new CMSSignedData(hashesMap, assinatura);

        } catch (CMSException e) {
            String m = "Erro ao analisar assinatura digital: formato inválido ao anexar hashes. Msg: " + e.getMessage();
            log.error(m);
            throw new AssinaturaDigitalException(m, e);
        }

        try {
            log.trace("Extraindo lista de signatários ...");
            // determina a lista de SignerInformations para esta assinatura
            SignerInformationStore signerInformationStore = cmsSignedData.getSignerInfos();
            Collection<SignerInformation> signers = signerInformationStore.getSigners();
            log.trace("Número de signatários encontrados: " + signers.size());
            int signerIndex = 0;
            // a data de referência informada (ou null) vale para cada signatário
            final Date dataReferenciaInformada = dataReferencia;

            log.debug("Iniciando loop de validação ...");
            for (SignerInformation signerInformation : signers) {

                // inicializamos assuminto sucesso

                status = new DefaultStatus(true, "Assinatura válida.");
                dataReferencia = dataReferenciaInformada;

                // cadeia do certificado desta assinatura
                CadeiaCertificados cadeiaDoSignatario = null;

                // certificado digital do signatário
                Certificado certificadoDoSignatario = null;

                // lista de LCRs usada na validação do certificado
                List<LCR> lcrs = null;

                // obtemos o carimbo de tempo deste signatário
                CarimboTempo carimbo = null;

                // obtémos o signingTime para este signatário
                Date signingTime = obterSigningTime(signerInformation);

                log.debug("Analisando assinatura do signatário de nro: " + signerIndex++);

                // ------------------- obtem e valida certificado digital do signatário
                // ----------------------------------------

                /*
                 * ETAPA 1.1
                 * 
                 * Checa se a assinatura contém um certificado e possui uma cadeia completa deste
                 * certificado. Tais informações serão utilizadas na verificação do carimbo de
                 * tempo e da própria assinatura digital.
                 */

                log.debug("ETAPA 1.1: Extraindo e verificando se o certificado e cadeia completa deste signatário está disponível ...");

                // obtem certificado no formato X.509 na assinatura
                X509Certificate x509Cert = BouncyCastleUtil.obtemCertificado(cmsSignedData, signerInformation);

                if (x509Cert == null) {
                    // certificado digital não está embutido na assinatura digital
                    log.warn("Certificado digital não encontrado para o signatário.");
                    status = new DefaultStatus(false, "Certificado do signatário não está disponível na assinatura.");
                    criaAssinatura(assinaturas, cadeiaDoSignatario, lcrs, certificadoDoSignatario, carimbo, status,
                            dataReferencia, signingTime);
                    // proximo da lista de signatários
                    continue;
                }

                // ok, temos um certificado digital, empacotamos o resultado no objeto Trt3Certificado
                certificadoDoSignatario = new Trt3Certificado(x509Cert);
                log.debug("Certificado do signatario (sha1): " + certificadoDoSignatario.getHashSHA1HexEncoded());

                // --------- temos certificado, vamos ver se existe cadeia na assinatura
                // ----------------------------------------------

                log.trace("Certificado do signatário foi localizado, agora buscando a cadeia para: "
                        + certificadoDoSignatario.getNome());
                cadeiaDoSignatario = service.getGerenciadorCadeiaCertificados().getCadeia(certificadoDoSignatario,
                        FonteCadeiaCertificados.SIGNATURE, assinatura);

                if (!cadeiaDoSignatario.isCompleta()) {
                    // cadeia não está embutida na assinatura digital
                    log.warn("Cadeia não foi localizada na própria assinatura digital.");

                    // --------- não temos cadeia na assinautura, vamos buscar na cadeia de confiança
                    // ----------------------------------------------

                    cadeiaDoSignatario = service.getGerenciadorCadeiaCertificados().getCadeia(certificadoDoSignatario);

                    if (!cadeiaDoSignatario.isCompleta()) {
                        log.error("Cadeia completa não foi localizada nem na assinatura nem na trustlist.");
                        // já que a assinatura não contem uma cadeia completa para o certificado
                        // desteste sinatário, concluminos que a assinatura é inválida
                        status = new DefaultStatus(false, "Cadeia de certificados não disponível.");
                        criaAssinatura(assinaturas, cadeiaDoSignatario, lcrs, certificadoDoSignatario, carimbo, status,
                                dataReferencia, signingTime);
                        // proximo da lista de signatários
                        continue;
                    }
                }

                // ok, tem uma cadeia de certificados para o certificado
                log.trace("Cadeia localizada na fonte: " + cadeiaDoSignatario.getFonte().name());
                log.debug("Cadeia de certificados propriamente formada existe para este signatário.");

                /*
                 * ETAPA 1.2
                 * 
                 * Obtemos as LCRs: na assinatura ou de algum outro lugar informado
                 */

                log.trace("ETAPA 1.2: Localizando LCRs para validação do certificado ...");

                if (lcrs != null) {
                    // LCRs já definidas: apenas verifica se a lista não está vazia

                    log.trace("LCRs definidas externamente como parametro.");
                    if (lcrs.isEmpty()) {
                        status = new DefaultStatus(false, "Lista de LCRs vazia recebida como parâmetro.");
                        criaAssinatura(assinaturas, cadeiaDoSignatario, lcrs, certificadoDoSignatario, carimbo, status,
                                dataReferencia, signingTime);
                        // proximo da lista de signatários
                        continue;
                    }

                } else {
                    // obtem lcrs da cadeia na assinatura.

                    log.trace("LCRs serão extraidas da própria assinatura.");

                    lcrs = new ArrayList<LCR>();

                    // obtém a lista completa das LCRs na assinatura
                    CollectionStore<X509CRLHolder> crlStore = (CollectionStore<X509CRLHolder>) cmsSignedData.getCRLs();

                    // criamos uma LCR para cada um dos itens no crlStore
                    Trt3LCR lcr;
                    Collection<X509CRLHolder> x509Crls = crlStore.getMatches(null);
                    for (X509CRLHolder holder : x509Crls) {
                        X509CRL x509Crl = LCRUtil.makeX509CRL(holder.getEncoded());
                        lcr = new Trt3LCR(x509Crl);
                        lcrs.add(lcr);
                        log.trace("Encontrada LCR: " + lcr.getDescricao());
                    }

                    if (lcrs.isEmpty()) {
                        status = new DefaultStatus(false,
                                "Assinatura não contém listas de revogação para o certificado do signatário.");
                        criaAssinatura(assinaturas, cadeiaDoSignatario, lcrs, certificadoDoSignatario, carimbo, status,
                                dataReferencia, signingTime);
                        // proximo da lista de signatários
                        continue;
                    }
                }
                log.debug("Lista de LCRs a princípio ok. Aguarde validação do certificado.");

                /*
                 *
                 * ETAPA 1.3
                 * 
                 * É necessário uma referência de tempo: seja o definido por parâmetro ou o
                 * contido em assinatura
                 */

                log.debug("ETAPA 1.3: Determinando referência de tempo ...");

                if (dataReferencia != null) {
                    // usa a data informada por parâmetro para a verificação
                    log.debug("1.3.1 Referencia EXTERNA: " + dataReferencia.toString());
                } else {

                    log.debug(
                            "1.3.2 Sem referencia externa de tempo, extraindo e verificando se existe um carimbo de tempo ...");

                    // verifica a assinatura do carimbo de tempo, cadeia e
                    // seta a data de referência para o carimbo, se houver.
                    carimbo = CarimboDeTempoHelper.getCarimboFromSignerInformation(signerInformation);
                    if (carimbo == null) {
                        String m = "Assinatura não possui carimbo de tempo.";
                        status = new DefaultStatus(true, m);

                        // tenta utilizar o signingTime da assinatura para ser a data de referência
                        if (signingTime == null) {
                            // obtém o tempo da assinatura do signatário
                            signingTime = obterSigningTime(signerInformation);
                        }

                        if (signingTime != null) {
                            // usa o objeto data contido em signingTime (se existir) para determinar data
                            // ref
                            dataReferencia = signingTime;
                            log.info("1.3.2 Referencia INTERNA obtida de signingTime: " + dataReferencia.toString());
                        } else {
                            status = new DefaultStatus(true,
                                    "Assinatura não possui carimbo de tempo e nenhuma data de assinatura para uso como data de referência.");
                        }
                    } else {
                        log.trace("Carimbo de tempo foi encontrado na assinatura.");
                        log.debug("Verificando o carimbo de tempo ...");

                        // ---------- verifica se o carimbo de tempo se refere a assinatura corrente

                        log.debug("1.3.2.1 Verificando o carimbo de tempo em si ...");

                        byte[] hashCarimbo = carimbo.getHash();
                        // imprint de 32 bytes: SHA-256 (ACT por TCP); de 20: SHA-1 (serviço proxy, carimbos antigos)
                        byte[] hashAssinatura = hashCarimbo != null && hashCarimbo.length == 32
                                ? MessageDigest.getInstance("SHA-256").digest(signerInformation.getSignature())
                                : HashUtil.getSHA1(signerInformation.getSignature());

                        if (!Arrays.areEqual(hashCarimbo, hashAssinatura)) {
                            String m = "Carimbo de tempo não se refere a esta assinatura digital.";
                            status = new DefaultStatus(false, m);
                            criaAssinatura(assinaturas, cadeiaDoSignatario, lcrs, certificadoDoSignatario, carimbo,
                                    status, dataReferencia, signingTime);
                            // proximo da lista de signatários
                            continue;
                        }

                        // ------------ verifica a cadeia do carimbo de tempo

                        log.debug("1.3.2.2 Verificando a cadeia do carimbo de tempo ...");

                        CadeiaCertificados cadeiaCertificadoACT = null;

                        // obtem certificado digital da ACT para determinar o DN do emissor
                        Certificado certificadoACT = carimbo.getCertificado();
                        if (null == certificadoACT) {
                            log.debug("Certificado digital da ACT não foi encontrado.");
                        } else {
                            log.debug("Certificado digital da ACT localizado  : " + certificadoACT.getSubjectDN());
                            log.debug("Emissor do certificado da ACT se chama : " + certificadoACT.getEmissorDN());
                            
                            // obtém cadeia do certificado
                            log.trace("Buscando cadeia do certificado da ACT ...");
                            
                            try {                                
                                cadeiaCertificadoACT = service.getGerenciadorCadeiaCertificados().getCadeia(certificadoACT);
                                
                                // se obteve a cadeia com sucesso, verifica se esta cadeia é confiável.
                                if (cadeiaCertificadoACT.getStatus().isValido()) {
                                    log.trace("Cadeia da ACT encontrada, verificando se eh completa ...");
                                    // verifica se esta cadeia é completa
                                    if (cadeiaCertificadoACT.isCompleta()) {
                                        log.trace("Cadeia da ACT eh completa, verificando se eh confiável ...");
                                        // verifica se esta cadeia é confinável
                                        if (service.getGerenciadorCertificadosConfiaveis().isCadeiaConfiavel(cadeiaCertificadoACT)) {
                                            log.trace("Cadeia da ACT eh confiável.");
                                            cadeiaCertificadoACT.setStatus(new DefaultStatus(true, null));
                                        } else {
                                            log.trace("Cadeia da ACT não é confiável.");
                                            cadeiaCertificadoACT.setStatus(new DefaultStatus(false, "Cadeia de certificação não-confiável."));
                                        }
                                    } else {
                                        log.trace("Cadeida da ACT incompleta.");
                                        cadeiaCertificadoACT.setStatus(new DefaultStatus(false, "Cadeia de certificação incompleta."));
                                    }
                                } else {
                                    log.trace("Cadeia da ACT não eh válida: " + cadeiaCertificadoACT.getStatus().getDescricao()); 
                                }                                
                            } catch (AssinaturaDigitalException ex) {
                                String m = "Não foi possível obter a cadeia de certificação para carimbo de tempo";
                                // a falha ao obter a cadeia da ACT não invalida a assinatura
                                status = new DefaultStatus(true, m);
                            }
                        }
                        carimbo.setCadeiaCertificados(cadeiaCertificadoACT);                            

                        // setta o valor do carimbo como a data de referencia
                        dataReferencia = carimbo.getData();
                        log.debug("1.3.2 Referencia INTERNA: " + dataReferencia.toString());
                    }
                }

                /*
                 * ETAPA 1.4
                 * 
                 * Verificar a confiabilidade da cadeia do certificado do signatário
                 */

                log.debug("ETAPA 1.4: Verificando a confiabilidade da cadeia de certificados do signatário ...");

                if (cadeiaDoSignatario.isCompleta()) {
                    log.trace("Cadeia completa. Checando confiabilidade ...");
                    if (service.getGerenciadorCertificadosConfiaveis().isCadeiaConfiavel(cadeiaDoSignatario)) {
                        log.trace("Cadeia confiável.");
                        cadeiaDoSignatario.setStatus(new DefaultStatus(true, null));
                    } else {
                        log.trace("Cadeia não é confiável.");
                        cadeiaDoSignatario.setStatus(new DefaultStatus(false, "A cadeia não é confiável"));
                        status = new DefaultStatus(false, "Cadeia de certificação nao é confiável.");
                    }
                } else {
                    log.trace("Cadeia incompleta.");
                    status = new DefaultStatus(false, "Cadeia de certificação incompleta.");
                }
                // OBS: final da etapa de validação da cadeia

                // ------------------------- verifica validade do certificado usando a data de
                // referência + LCRs? -----------

                log.debug(
                        "ETAPA 1.5: Verificar certificado digital e cadeia usando a data de referencia e a lista de LCRs");

                // determina certificado verificado na cadeia
                certificadoDoSignatario = cadeiaDoSignatario.getCertificados().get(0);

                StatusCertificado statusCertificado = null;

                log.debug("1.5.1: Verificando a validade do certificado digital na data de referência: "
                        + dataReferencia);

                try {
                    statusCertificado = service.validaCertificado(certificadoDoSignatario, lcrs, dataReferencia);
                    certificadoDoSignatario.setStatus(statusCertificado);

                    if (!statusCertificado.isValido()) {
                        status = new DefaultStatus(false,
                                "Certificado do signatário não é válido na data do referência de tempo.");
                    }
                } catch (DataDeReferenciaForaDoIntervaloException badDate) {
                    statusCertificado = new StatusCertificado();
                    statusCertificado.setCodigoStatus(CodigoStatusCertificado.LCR_INVALIDA);
                    String mensagem = "Assinatura não tem LCRs válidas para a data [" + badDate.getDataDeReferencia()
                            + "] e certificado de ["
                            + (badDate.getCertificado() != null ? badDate.getCertificado().getSubjectDN() : "N/A")
                            + "]";
                    statusCertificado.setMensagemValidacao(mensagem);
                    certificadoDoSignatario.setStatus(statusCertificado);
                    status = new DefaultStatus(false, mensagem);
                }

                /*
                 * ETAPA 1.6
                 * 
                 * Validar que o certificado de fato assinou esta assinatura
                 */

                log.trace("ETAPA 1.6: Validando autoria da assinatura digital ...");

                // validar a assinatura do SignerInformation, checa se o certificado é mesmo o
                // que assinou (e esta assinatura)
                DigestCalculatorProvider digestProvider = new JcaDigestCalculatorProviderBuilder().build();
                boolean assinaturaVerificada = signerInformation.verify(new JcaSignerInfoVerifierBuilder(digestProvider)
                        .setProvider("BC").build(certificadoDoSignatario.getX509Certificate()));
                if (!assinaturaVerificada) {
                    status = new DefaultStatus(false, "Assinatura não confere com o certificado deste signatário.");
                }

                // finalmente temos uma assinatura totalmente construída e verificada
                criaAssinatura(assinaturas, cadeiaDoSignatario, lcrs, certificadoDoSignatario, carimbo, status,
                        dataReferencia, signingTime);

            }

            log.trace("<< analisaAssinatura(byte[],byte[],List<LCR>,Date)");

            return new DefaultPacoteAssinaturas(formato, assinaturas);

        } catch (InternalCarimboDeTempoException e) {
            String m = "Erro ao processar carimbo de tempo. Msg: " + e.getMessage();
            log.error(m);
            throw new AssinaturaDigitalException(m, e);
        } catch (CMSException | OperatorCreationException | IOException | CertificateException | NoSuchAlgorithmException e) {
            String m = "Erro ao verificar a assinatura. Msg: " + e.getMessage();
            log.error(m);
            throw new AssinaturaDigitalException(m, e);
        }
    }
}
