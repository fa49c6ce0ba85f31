/*
 * Builds CarimboTempo objects from RFC 3161 timestamp tokens reached in two ways: from a CMS
 * signer's unsigned id-aa-timeStampToken attribute, or from the raw bytes of a TSA reply. Both
 * paths wrap the input in an InternalCarimbo and pass it to getCarimboTempo. That method copies
 * the generation time, the TSA certificate, the imprint hash and the digest name into a
 * DefaultCarimboTempo. Only the reply path then marks the status as valid; the signer path returns
 * the status that getCarimboTempo set.
 */
package br.jus.trt3.assinatura.custom.protocolizadora;

import br.jus.trt3.assinatura.api.DefaultStatus;
import br.jus.trt3.assinatura.api.protocolizadora.CarimboTempo;
import br.jus.trt3.assinatura.api.protocolizadora.DefaultCarimboTempo;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.jcajce.util.MessageDigestUtils;

public class CarimboDeTempoHelper {
    
    private static final Log log = LogFactory.getLog(CarimboDeTempoHelper.class);
    
    /**
     * Returns null when the signer has no unsigned attributes or has none with the timestamp OID,
     * so callers must handle a missing stamp. InternalCarimboDeTempoException from the token
     * parsing is passed to the caller unwrapped.
     */
    public static CarimboTempo getCarimboFromSignerInformation ( org.bouncycastle.cms.SignerInformation signerInformation )
            throws InternalCarimboDeTempoException {
        
        log.trace (">> getCarimboFromSignerInformation(SignerInformation)");
        
        // Retrieve the unsigned attributes  
        
        CarimboTempo carimbo = null;
        
        AttributeTable atTable = signerInformation.getUnsignedAttributes();  
        
        if (atTable != null) {
            
            // id-aa-timeStampToken
            Attribute atTimeStamp = atTable.get (new ASN1ObjectIdentifier ("1.2.840.113549.1.9.16.2.14") );
            
            if (atTimeStamp != null) {
                
                InternalCarimbo internalCarimbo = new InternalCarimbo ( atTimeStamp );  
                carimbo = getCarimboTempo ( internalCarimbo );
                
            }
            
        }
        
        log.trace ("<< getCarimboFromSignerInformation(SignerInformation)");
        
        return carimbo;
        
    }
    
    protected static CarimboTempo getCarimboFromACTResponse(byte[] actResponse) throws InternalCarimboDeTempoException {

        log.trace (">> getCarimboFromACTResponse(byte[])");
        
        try {
            
            log.trace ("Vou construir um objeto InternalCarimbo ...");
            InternalCarimbo internalCarimbo = new InternalCarimbo(actResponse);
            CarimboTempo carimboTempo = getCarimboTempo (internalCarimbo);  
            // The success status is set only after parsing and building both succeed, so a failure
            // never yields a stamp marked valid.
            carimboTempo.setStatus( new DefaultStatus(true, "Obtido com sucesso da resposta da ACT."));

            log.trace ("Retornando carimbo de tempo v\u00e1lido ? " + carimboTempo.getStatus().isValido() + " : " + carimboTempo.getStatus().getDescricao() );
            
            return carimboTempo;
            
        } catch (InternalCarimboDeTempoException e) {
            
            // Rethrows this module's own exception as is, so the catch-all below does not wrap it
            // a second time.
            log.warn ("Re-" + "lan"  + "\u00e7" + "ando InternalCarimboDeTempoException : " + e.getMessage() );
            throw e;
        
        } catch (Throwable anything) {
            
            // Any other Throwable, Errors included, is logged and wrapped with its cause kept, so
            // callers only have to catch InternalCarimboDeTempoException.
            log.warn("Erro ao construir CarimboTempo apartir de byte[] retornado pela BRy: " + anything.getMessage(), anything);
            throw new InternalCarimboDeTempoException ("Erro ao construir CarimboTempo apartir de byte[] retornado pela BRy: " + anything.getMessage(), anything);
            
        }
    }

    private static CarimboTempo getCarimboTempo(InternalCarimbo internalCarimbo) {
        
        Date dataCarimbo = internalCarimbo.getDataCarimbo();
        br.jus.trt3.assinatura.api.Certificado certificadoACT = internalCarimbo.getCertificado();
        // No chain is built here, so the chain stays null until something later supplies one.
        br.jus.trt3.assinatura.api.cadeia.CadeiaCertificados cadeiaCertificadoACT = null;
        
        br.jus.trt3.assinatura.api.Status statusCarimbo = new DefaultStatus(); // PENDENTE DE VERIFICACAO
        
        CarimboTempo carimboTempo = new DefaultCarimboTempo (dataCarimbo, statusCarimbo, certificadoACT, cadeiaCertificadoACT);
        // Copies the imprint hash stored in the token, so it can later be compared with a digest
        // computed over the signed data.
        carimboTempo.setHash( internalCarimbo.getTSTInfo().getHash() );
        // The label is the token's imprint algorithm, e.g. SHA-256 from BouncyCastleTSPClient or
        // SHA-1 from ProxyProtocolizadora.
        carimboTempo.setHashAlgorithm( MessageDigestUtils.getDigestName( new ASN1ObjectIdentifier( internalCarimbo.getTSTInfo().getAlgoritmoOID() ) ) );
        
        return carimboTempo;
        
    }

}
