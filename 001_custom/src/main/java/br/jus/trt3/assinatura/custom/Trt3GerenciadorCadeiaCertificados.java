/*
 * Builds certificate chains from Trt3Certificado objects on top of
 * DefaultGerenciadorCadeiaCertificados. createCertificado wraps each JCA certificate.
 * getFromAssinatura rebuilds a chain from the certificates embedded in a CMS signature: it finds
 * the signer whose certificate equals the one given and puts it first. It then appends issuers
 * found in the same signature until a self-signed one is reached or no issuer turns up.
 */
package br.jus.trt3.assinatura.custom;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.AssinaturaDigitalService;
import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.cadeia.DefaultGerenciadorCadeiaCertificados;
import br.jus.trt3.assinatura.api.cadeia.FonteIndisponivelException;
import br.jus.trt3.assinatura.api.util.CertificateFactoryUtil;
import br.jus.trt3.assinatura.custom.util.BouncyCastleUtil;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.util.CollectionStore;

/**
 * @category Gerenciador da Cadeia de Certificados
 */
public class Trt3GerenciadorCadeiaCertificados extends DefaultGerenciadorCadeiaCertificados
{

    private static final Log log = LogFactory.getLog(Trt3GerenciadorCadeiaCertificados.class);

    /** {@inheritDoc} */
    protected Certificado createCertificado(Certificate certificate, AssinaturaDigitalService service)
    {
        // Casts without checking, so a non-X.509 certificate raises ClassCastException.
        return new Trt3Certificado((X509Certificate) certificate);
    }

    /** {@inheritDoc} */
    protected List<Certificado> getFromAssinatura(Certificado certificado, byte[] assinatura)
            throws FonteIndisponivelException, AssinaturaDigitalException
    {
        log.trace(">> getCadeiaFromAssinatura(Certificado certificado, byte[] assinatura)");
        // Checked before the try block so that a null signature yields FonteIndisponivelException
        // instead of being wrapped below.
        if (null == assinatura) {
            throw new FonteIndisponivelException("Conteúdo da assinatura nulo.");
        }
        List<Certificado> lista = new ArrayList<Certificado>();
        try {
            CMSSignedData cmsSignedData = null;

            cmsSignedData = new CMSSignedData(assinatura);

            // obtém armazém de certificados de dentro da assinatura CADES:
            CollectionStore<X509CertificateHolder> certificateStore = (CollectionStore<X509CertificateHolder>) cmsSignedData
                    .getCertificates();

            // obtém os signatários da assinatura
            SignerInformationStore signerInformationStore = cmsSignedData.getSignerInfos();
            Collection<SignerInformation> signers = signerInformationStore.getSigners();

            X509Certificate signerCertificate = null;
            // Takes the signer whose certificate, found inside the signature, is the given one.
            for (SignerInformation signerInformation : signers) {
                signerCertificate = BouncyCastleUtil.obtemCertificado(cmsSignedData, signerInformation);
                if (null != signerCertificate && signerCertificate.equals(certificado.getX509Certificate())) {
                    break;
                }
                // Reset so that, if no signer matches, signerCertificate ends null instead of
                // holding the last signer examined.
                signerCertificate = null;
            }

            // This exception is thrown inside the try and is rewrapped by the general catch below,
            // so the caller sees the wrapping message.
            if (null == signerCertificate) {
                throw new AssinaturaDigitalException("Certificado de [" + certificado.getNome()
                        + "] não é um dos signatários da assinatura digital.");
            }

            // o certificado do signatário é o primeiro da cadeia
            lista.add(new Trt3Certificado(signerCertificate));

            // percorre iterativamente a cadeia, buscando por CAs:
            Collection<X509CertificateHolder> allCertificates = certificateStore.getMatches(null);

            // With one certificate or none in the store there is no issuer to find, and the chain
            // is just the signer.
            if (allCertificates.size() > 1) {
                Trt3Certificado lastFound;
                // Each pass scans every embedded certificate and appends any that isAssinadoPor
                // accepts as signer of the current last element; because the last element changes
                // during a pass, one pass can add several levels. Example with store order root,
                // intermediate, leaf and the leaf as signer: pass one adds the intermediate, pass
                // two adds the root, and the loop stops because the root is self-signed.
                do {
                    lastFound = null;
                    for (X509CertificateHolder holder : allCertificates) {
                        Certificate certificate = CertificateFactoryUtil.makeCertificate(holder.getEncoded());

                        if (certificate instanceof X509Certificate) {
                            Trt3Certificado possibleNextInChain = new Trt3Certificado((X509Certificate) certificate);
                            if (lista.get(lista.size() - 1).isAssinadoPor(possibleNextInChain)) {
                                lastFound = possibleNextInChain;
                                lista.add(lastFound);
                            }
                        }
                    }
                } while (null != lastFound && (!lastFound.isAutoAssinado()));
            }
        } catch (Exception e) {
            log.error("Erro ao buscar cadeia de certificados na assinatura digital: " + e.getMessage());
            throw new AssinaturaDigitalException("Erro ao buscar cadeia de certificados na assinatura digital: "
                    + e.getMessage(), e);
        }
        log.trace("<< getCadeiaFromAssinatura(Certificado certificado, byte[] assinatura)");
        return lista;
    }
}
