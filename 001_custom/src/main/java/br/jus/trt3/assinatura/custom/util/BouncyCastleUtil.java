package br.jus.trt3.assinatura.custom.util;

import br.jus.trt3.assinatura.api.util.CertificateFactoryUtil;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.selector.jcajce.JcaX509CertificateHolderSelector;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaX509CertSelectorConverter;
import org.bouncycastle.util.CollectionStore;
import org.bouncycastle.util.Selector;

/**
 * Utilitário para tarefas envolvendo a API do Bouncy Castle.
 */
public class BouncyCastleUtil {

	/**
	 * Cria o seletor de certificados baseado no SignerInformation.<br>
	 * Normalmente, deve ser usado sobre uma coleção {@link org.bouncycastle.util.Store <X509CertificateHolder>}
	 * , conforme exemplo a seguir:<br>
	 * <br>
	 * <code>
	 * Store&lt<X509CertificadeHolder&gt pKeyInfo = ...;<br>
	 * Selector&lt<X509CertificateHolder&gt selectorPkey = ...;<br>
	 * Collection&lt<X509CertificateHolder&gt matches = pKeyInfo.getMatches(selectorPkey);
	 * </code>
	 * 
	 * @param signer um objeto com informações sobre o assinante do documento (signer) 
	 * @return o seletor de certificados 
	 */
	public static Selector<X509CertificateHolder> criaSeletorCertificado(SignerInformation signer) {
		// The selector matches on the signer's issuer name and serial number. The issuer is first
		// turned into text so its attribute keywords can be adjusted before being parsed by
		// X500Principal.
		StringBuilder sb = new StringBuilder(signer.getSID().getIssuer().toString());
		int pos = sb.indexOf("E=");
		// Only the first "E=" found past index 0 is rewritten to "EMAIL="; a name starting with
		// "E=" keeps it unchanged.
		if(pos > 0) {
			sb.replace(pos, pos + 2, "EMAIL=");
		}
		return new JcaX509CertificateHolderSelector(new X500Principal(sb.toString()), signer.getSID().getSerialNumber());

	 }

	/**
	 * Obtém o certificado específico, conforme dados de assinatura.<br>
	 * Usada para localizar e retornar o certificado específico de um assinante de um documento assinado,
	 * conforme as informações de SignerInformation.
	 * 
	 * @param cmsSignedData um objeto CMSSignedData obtido a partir de um conteúdo assinado no padrão PKCS7
	 * @param signer informações sobre quem foi o assinante do documento assinado
	 * @return o certificado específico do assinante do documento
	 * @throws IOException
	 * @throws CertificateException
	 */
	@SuppressWarnings("unchecked")
	public static X509Certificate obtemCertificado(CMSSignedData cmsSignedData, SignerInformation signer) 
				throws IOException, CertificateException {
		X509Certificate result = null;
		
		// The cast fails at run time with ClassCastException if the store returned is not a
		// CollectionStore.
		CollectionStore<X509CertificateHolder> pKeyInfo = (CollectionStore<X509CertificateHolder>) cmsSignedData.getCertificates();
		
		Selector<X509CertificateHolder> selectorPkey = BouncyCastleUtil.criaSeletorCertificado(signer);
		Collection<X509CertificateHolder> elems = pKeyInfo.getMatches(selectorPkey);
				
		// Several certificates may match issuer and serial, but only the first one the iterator
		// gives is used.
		Iterator<X509CertificateHolder> iterator = elems.iterator();
		
		if(iterator.hasNext()) {
			// The holder is re-encoded to its DER bytes so it can be rebuilt as a JCA
			// X509Certificate.
			result = CertificateFactoryUtil.makeCertificate(iterator.next().getEncoded());
		}
		
		// This is null when no certificate in the signed data matches the signer.
		return result;
	}
	
	/**
	 * Converte as informações de um X509CertSelector baseado no SignerInformation.
	 * 
	 * @param signer um objeto com informações sobre o assinante (signer) do documento
	 * @return o X509CertSelector correspondente
	 */
	public static X509CertSelector converteCertSelector(SignerInformation signer) {
		return converteCertSelector(signer.getSID());
	}
	
	/**
	 * Converte as informações de um X509CertSelector baseado no SignerId.
	 * 
	 * @param signerId um objeto com informações sobre o assinante (signer) do documento
	 * @return o X509CertSelector correspondente
	 */
	public static X509CertSelector converteCertSelector(SignerId signerId) {
		JcaX509CertSelectorConverter converter = new JcaX509CertSelectorConverter();
		// A new converter is created on every call; the selector keeps the issuer and serial from
		// the SignerId.
		return converter.getCertSelector(signerId);
	}
	
	/**
	 * Verifica se um objeto deve ser instância de DERSequence ou DLSequence.
	 * 
	 * @param obj um objeto candidato a representar uma estrutura ASN1
	 * @return true se o objeto for DERSequence ou DLSequence, ou false caso contrário.
	 */
	public static boolean isDEROrDLSequence(Object obj) {
		// A null or any other ASN.1 sequence type, such as a BER one, gives false.
		return obj instanceof DERSequence ||  obj instanceof DLSequence;
	}
}
