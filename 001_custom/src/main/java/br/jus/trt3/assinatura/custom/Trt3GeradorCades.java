/*
 * Builds a CAdES (CMS SignedData) signature with BouncyCastle for the given content, key and
 * certificate, shaped by the FormatoAssinatura given at construction. geraAssinatura first
 * collects the signed attributes: messageDigest and contentType when the algorithm signs a
 * precomputed hash, plus signingTime from the service's date. It then registers one signer, embeds
 * the chain certificates and any CRLs, and encodes the result attached or detached. When the
 * format asks for a timestamp, the encoded bytes go back to the service to be timestamped. Checked
 * library exceptions are logged and rethrown as AssinaturaDigitalException.
 */
package br.jus.trt3.assinatura.custom;

import br.jus.trt3.assinatura.api.AplicaCarimboDeTempo;
import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.AssinaturaDigitalService;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.FormatoAssinatura;
import br.jus.trt3.assinatura.api.cadeia.CadeiaCertificados;
import br.jus.trt3.assinatura.api.lcr.LCR;
import br.jus.trt3.assinatura.api.protocolizadora.CarimboDeTempoException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CollectionCertStoreParameters;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;
import org.bouncycastle.x509.X509CRLStoreSelector;
import org.bouncycastle.x509.X509CertStoreSelector;

/**
 * Gerador de assinatura CADES super customizado.
 */
public class Trt3GeradorCades implements GeradorAssinatura
{
    private static Log log = LogFactory.getLog(Trt3AssinaturaDigitalService.class);

    /**
     * Held as the concrete Trt3AssinaturaDigitalService because geraAssinatura needs its
     * getDataAtual and adicionaCarimboDeTempo; the constructor cast throws ClassCastException for
     * any other AssinaturaDigitalService.
     */
    private final Trt3AssinaturaDigitalService service;

    private final FormatoAssinatura formato;

    Trt3GeradorCades(AssinaturaDigitalService service, FormatoAssinatura formato)
    {
        this.service = (Trt3AssinaturaDigitalService) service;
        this.formato = formato;

    }

    /** {@inheritDoc} */
    @Override
    public byte[] geraAssinatura(Certificado certificado, PrivateKey chavePrivada, CadeiaCertificados cadeia,
            List<LCR> lcrs, byte[] conteudo) throws AssinaturaDigitalException
    {
        try {
            CMSSignedDataGenerator signGen = new CMSSignedDataGenerator();
            // Defaults to plain data and is switched to digestedData below when conteudo is
            // already a hash.
            ASN1ObjectIdentifier contentType = PKCSObjectIdentifiers.data;

            ASN1EncodableVector atributosAssinados = new ASN1EncodableVector();

            // In this branch conteudo is taken as a digest computed elsewhere and becomes the
            // messageDigest attribute value as is. Because messageDigest and contentType are
            // already in the table, DefaultSignedAttributeTableGenerator keeps them instead of
            // deriving its own from the content.
            if (formato.getAlgoritmo().isAssinarHash()) {
                DERSet setMessageDigest = new DERSet(new DEROctetString(conteudo));
                Attribute atMessageDigest = new Attribute(CMSAttributes.messageDigest, setMessageDigest);
                Attribute atDigestData = new Attribute(CMSAttributes.contentType, new DERSet(ContentInfo.digestedData));
                atributosAssinados.add(atMessageDigest);
                atributosAssinados.add(atDigestData);

                contentType = PKCSObjectIdentifiers.digestedData;
            }

            try {
                // If the service cannot supply a date, the exception is only logged and no
                // signingTime is added here; DefaultSignedAttributeTableGenerator then adds one
                // from the host clock, as the log message states.
                Date signingTime = service.getDataAtual();

                Attribute attr = new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime)));

                atributosAssinados.add(attr);

            } catch (Exception e) {
                log.error("Não foi possível obter data do servidor de cache. Ignorando... "
                        + "Será usada data atual do host: " + e.getMessage(), e);
            }
            AttributeTable at = new AttributeTable(atributosAssinados);

            // Wraps conteudo with the chosen content type; with assinarHash these are the hash
            // bytes, so an attached signature encapsulates the hash, not the original document.
            CMSProcessableByteArray array = new CMSProcessableByteArray(contentType, conteudo);

            DigestCalculatorProvider digestProvider = new JcaDigestCalculatorProviderBuilder().build();
            // Registers the single signer: the algorithm name from the format builds the content
            // signer over chavePrivada, the certificate identifies the signer, and the attribute
            // table built above becomes the signed attributes.
            signGen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digestProvider)
                    .setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(at)).build(
                            new JcaContentSignerBuilder(formato.getAlgoritmo().getNome().toString()).build(chavePrivada),
                            certificado.getX509Certificate()));

            // Certificates from the chain and, when lcrs is not null, CRLs share one list; a
            // Collection CertStore then lets the two selectors below split them back into
            // certificates and CRLs. A null lcrs simply embeds no CRLs, while cadeia must not be
            // null.
            List<Object> certsELcrs = new ArrayList<Object>();
            for (Certificado cert : cadeia.getCertificados()) {
                certsELcrs.add(cert.getX509Certificate());
            }
            if (lcrs != null) {
                for (LCR lcr : lcrs) {
                    certsELcrs.add(lcr.getX509CRL());
                }
            }

            CertStoreParameters ccsp = new CollectionCertStoreParameters(certsELcrs);
            CertStore store = CertStore.getInstance("Collection", ccsp);

            // A selector with no criteria set matches every certificate here, and below every CRL,
            // in the store.
            Store certStore = new JcaCertStore(store.getCertificates(new X509CertStoreSelector()));
            signGen.addCertificates(certStore);

            Store lcrStore = new JcaCRLStore(store.getCRLs(new X509CRLStoreSelector()));
            signGen.addCRLs(lcrStore);

            log.debug("Preparado ... invocando CMSSignedDataGenerator.generate(...) ...");

            // isAnexado decides encapsulation: true embeds the content in the SignedData, false
            // produces a detached signature.
            CMSSignedData cmsSignedData = signGen.generate(array, formato.isAnexado());

            byte[] assinatura = cmsSignedData.getEncoded();

            // With SEMPRE, a failed timestamp is not caught here and aborts signing; with any
            // other policy a CarimboDeTempoException is logged and the signature is returned
            // without a timestamp.
            if (formato.isComCarimbo()) {
                if (formato.getTipoServicoAssinatura().getAplicaCarimboDeTempo().equals(AplicaCarimboDeTempo.SEMPRE)) {
                    assinatura = service.adicionaCarimboDeTempo(assinatura).getAssinatura();
                } else {
                    try {
                        assinatura = service.adicionaCarimboDeTempo(assinatura).getAssinatura();
                    } catch (CarimboDeTempoException e) {
                        log.error("Carimbo falhou, mas não é exigido. AplicaCarimboDeTempo = "
                                + formato.getTipoServicoAssinatura().getAplicaCarimboDeTempo());
                        log.error(e);
                    }
                }
            }

            log.trace("<< assinarComBouncyCastle(...)");
            return assinatura;
        } catch (OperatorCreationException ex) {
            log.error("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
            throw new AssinaturaDigitalException("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
        } catch (CertificateEncodingException ex) {
            log.error("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
            throw new AssinaturaDigitalException("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
        } catch (InvalidAlgorithmParameterException ex) {
            log.error("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
            throw new AssinaturaDigitalException("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
        } catch (NoSuchAlgorithmException ex) {
            log.error("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
            throw new AssinaturaDigitalException("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
        } catch (CertStoreException ex) {
            log.error("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
            throw new AssinaturaDigitalException("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
        } catch (CMSException ex) {
            log.error("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
            throw new AssinaturaDigitalException("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
        } catch (CRLException ex) {
            log.error("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
            throw new AssinaturaDigitalException("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            log.error("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
            throw new AssinaturaDigitalException("Erro ao produzir assinatura CADES: " + ex.getMessage(), ex);
        }
    }
}
