/*
 * Decodes a time-stamp receipt, checks the signature of its token against the signer certificate,
 * and exposes the status, TSTInfo, certificate, certificate hash and stamp date through getters.
 * One constructor takes a full response whose first element is the PKIStatusInfo and whose second
 * is the signed token. The other takes a signer attribute whose first value is the token alone.
 * Both register the BouncyCastle provider and run a signature check that fills certificado,
 * hashCertificado and possuiOIDTimeStamp. They then build TSTInfo from the encapsulated content
 * and turn its genTime, through InternalZuluTime, into dataCarimbo. verificarConteudoOriginal
 * works only after a token was parsed, since it compares a document digest with the hash held in
 * tstInfo.
 */
package br.jus.trt3.assinatura.custom.protocolizadora;

import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.custom.Trt3Certificado;
import br.jus.trt3.assinatura.custom.util.BouncyCastleUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Traduz o recibo de um carimbo de tempo e expõe suas informações
 * 
 */
class InternalCarimbo {
	
	private static final Log log = LogFactory.getLog(InternalCarimbo.class);
	
	/**
	 * Parsed status block of the response; only the byte-array constructor sets it, and
	 * getPKIFailureInfo and getPKIFailureInfoDescricao read it.
	 */
	private PKIStatusInfo pkiStInfo;
	private TSTInfo tstInfo;
	private byte[] recibo;
	/**
	 * Numeric PKIStatus of the response; values below 2 lead to token parsing, while higher values
	 * leave tstInfo, assinatura and dataCarimbo null.
	 */
	private int statusInfo;
	/**
	 * Digest of the signer certificate. The response path always uses the SHA-1 value from
	 * Trt3Certificado. The attribute path picks SHA-1 or MD5 from the certificate's signature
	 * algorithm and leaves it null when neither matches.
	 */
	private byte[] hashCertificado;
	/**
	 * Set by whichever verification method ran; true when the signer certificate lists the
	 * time-stamping extended key usage.
	 */
	private boolean possuiOIDTimeStamp;
	private Certificado certificado;
	/**
	 * DER encoding of the signed token, set only by the byte-array constructor.
	 */
	private byte[] assinatura;
	private byte[] conteudo;
	/**
	 * Set to 1 by the attribute constructor after a successful check; the byte-array constructor
	 * leaves it 0.
	 */
	private int status;
	private Date dataCarimbo;

	public InternalCarimbo(byte[] reciboBytes) throws InternalCarimboDeTempoException{
		log.trace(">>> InternalCarimbo(byte[])");
		
		//Obtendo o provider BouncyCastle
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		
		try {
			this.recibo = reciboBytes;
			// The receipt must decode to a sequence holding the status block and, when granted,
			// the signed token.
			ASN1Primitive der = ASN1Primitive.fromByteArray(this.recibo);
			
			// *** DER
			if(!BouncyCastleUtil.isDEROrDLSequence(der)) throw new InternalCarimboDeTempoException();
			ASN1Sequence carimboSeq = (ASN1Sequence) der;
			
			if(!BouncyCastleUtil.isDEROrDLSequence(carimboSeq.getObjectAt(0))) throw new InternalCarimboDeTempoException("Carimbo no formato invalido. Esperado DERSequence or DLSequence, encontrado " + carimboSeq.getObjectAt(0).getClass());
			ASN1Sequence statusSeq = (ASN1Sequence) carimboSeq.getObjectAt(0);
			pkiStInfo = PKIStatusInfo.getInstance(statusSeq);
			statusInfo = pkiStInfo.getStatus().intValue();
			
			// Only statuses below 2 carry a token. For a refused stamp the object keeps just the
			// status, so getTSTInfo, getAssinatura and getDataCarimbo return null.
			if (statusInfo < 2) {
				// *** aSignedData ... 
				if(!BouncyCastleUtil.isDEROrDLSequence(carimboSeq.getObjectAt(1))) throw new InternalCarimboDeTempoException("Carimbo no formato inválido! Esperado DERSequence or DLSequence (SignedData), encontrado " + carimboSeq.getObjectAt(1).getClass());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The token is re-encoded as DER, so that assinatura and the CMSSignedData parsed
				// from it share one byte form.
				ASN1OutputStream derOut = ASN1OutputStream.create(baos, "DER");
				
				derOut.writeObject(carimboSeq.getObjectAt(1).toASN1Primitive());
				derOut.close();
				
				assinatura = baos.toByteArray();
				CMSSignedData sd = new CMSSignedData(assinatura);
				// Verification runs before any content is read; a failed check or a missing signer
				// certificate throws here and stops construction.
				this.verificaUmaAssinatura(sd);
				ASN1Sequence signedDataSeq = (ASN1Sequence) carimboSeq.getObjectAt(1);
				
				// The token is a ContentInfo: index 0 is the content type and index 1 the explicit
				// [0] wrapper around SignedData.
				ASN1TaggedObject derTagged = (ASN1TaggedObject) signedDataSeq.getObjectAt(1);		
				ASN1Sequence contentSeq = (ASN1Sequence) derTagged.getObject();
				
				// Inside SignedData, index 0 is the version, 1 the digest algorithms and 2 the
				// encapsulated content info that TSTInfo reads.
				ASN1Sequence encapSeq = (ASN1Sequence) contentSeq.getObjectAt(2);
				tstInfo = new TSTInfo(encapSeq);
				
				String strDataZulu = this.tstInfo.getGenTime();
				// A genTime such as 20061012191758.6Z becomes a UTC Calendar, whose Date is kept
				// as dataCarimbo.
				InternalZuluTime zulu = new InternalZuluTime(strDataZulu);
				this.dataCarimbo = zulu.toCalendar().getTime();
			}
		} catch(IOException e) {
			// Decode and CMS errors are wrapped with their cause. An
			// InternalCarimboDeTempoException from the steps above is not caught here and passes
			// through unchanged.
			log.error("Erro durante decodificação", e);
			throw new InternalCarimboDeTempoException("IOException; erro durante a decodificacao: " + e.getMessage(), e);
		} catch (CMSException e) {
			log.error("Erro durante decodificação", e);
			throw new InternalCarimboDeTempoException("CMSException; erro durante a decodificacao: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Obtém o carimbo a partir do atributo timeStamp de um SignerInformation
	 * 
	 * @param atributoTimeStamp
	 * @throws InternalCarimboDeTempoException
	 */
	public InternalCarimbo(Attribute atributoTimeStamp) throws InternalCarimboDeTempoException {
		log.trace(">>> InternalCarimbo(Attribute)");
		
		// Obtendo o provider BouncyCastle
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		
		try {
			ASN1Set derset = atributoTimeStamp.getAttrValues();
			// The first attribute value is taken as the token ContentInfo itself, with no status
			// block, so pkiStInfo and statusInfo stay unset.
			ASN1Sequence seq = (ASN1Sequence) derset.getObjectAt(0); 
			ASN1InputStream asn1 = new ASN1InputStream(seq.getEncoded());
			CMSSignedData sd = new CMSSignedData(asn1);
			status = this.verificaVariasAssinaturas(sd);
			
			// Same ContentInfo layout as the byte-array path: index 1 is the [0] wrapper, and
			// index 2 of the SignedData inside is the encapsulated content.
			DLTaggedObject derTagged = (DLTaggedObject) seq.getObjectAt(1);
			
			ASN1Sequence contentSeq = (ASN1Sequence) derTagged.getObject();	
			ASN1Sequence encapSeq = (ASN1Sequence) contentSeq.getObjectAt(2);
			tstInfo = new TSTInfo(encapSeq);
			
			String strDataZulu = this.tstInfo.getGenTime();
			InternalZuluTime zulu = new InternalZuluTime(strDataZulu);
			this.dataCarimbo = zulu.toCalendar().getTime();
		} catch (Exception e) {
			// Every failure, verification included, is rethrown with its message only and without
			// the original cause.
			log.error("Erro durante a decodificação", e);
			throw new InternalCarimboDeTempoException("Erro durante a decodificacao: "
					+ e.getMessage());
		}
		
	}
	
	/**
	 * Retorna o objeto TSTInfo
	 * 
	 * @return TSTInfo
	 */
	public TSTInfo getTSTInfo(){
		return this.tstInfo;
	}
	
	/**
	 * Retorna o statusInfo
	 * 
	 * @return int
	 */
	public int getPKIStatusInfo(){
		return this.statusInfo;
	}
	
	/**
	 * Retorna os bytes
	 * 
	 * @return byte[]
	 * @throws InternalCarimboDeTempoException
	 */
	public byte[] getBytes() throws InternalCarimboDeTempoException{
		log.trace(">>> getBytes()");
		
		try{
			// conteudo is returned when set; otherwise the receipt is copied in 1024-byte chunks,
			// and toByteArray yields a new array rather than the stored recibo.
			if (this.conteudo != null) {
				return this.conteudo;
			} else {
				// Copiando o conteudo do recibo para um buffer
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BufferedInputStream bis = new BufferedInputStream(new ByteArrayInputStream(this.recibo));

				byte[] buffer = new byte[1024];
				int n = 0;
				while (-1 != (n = bis.read(buffer))) {
					baos.write(buffer, 0, n);
				}
				
				byte[] retorno = baos.toByteArray();
				
				baos.flush();
				baos.close();
				
				return retorno;
			}
		}catch(Exception e){
			log.error("Erro ao mainpular carimbo", e);
			throw new InternalCarimboDeTempoException("Erro ao manipular carimbo!");
		}
	}
	
	/**
	 * Verifica se o certificado do carimbo possui o OID Timestamp
	 * 
	 * @return boolean
	 */
	public boolean possuiOIDTimeStamp(){
		return this.possuiOIDTimeStamp;
	}
	
	/**
	 * Retorna o status
	 * 
	 * @return int
	 */
	public int getStatus(){
		return status;
	}
	
	/**
	 * Verifica as assinaturas
	 * 
	 * @param sd
	 * @return int
	 * @throws InternalCarimboDeTempoException
	 */
	private int verificaVariasAssinaturas(CMSSignedData sd) throws InternalCarimboDeTempoException {
		// Walks the signers in order and handles only the first one whose certificate is found in
		// sd. Signers without a certificate are skipped, and if none has one, the throw after the
		// loop runs.
		log.trace(">>> verificaVariasAssinaturas(CMSSignedData)");
		
		try {
			SignerInformationStore sis = sd.getSignerInfos();
			Collection signerColl = sis.getSigners();
			for (Iterator it = signerColl.iterator(); it.hasNext();) {
				SignerInformation sinfo = (SignerInformation) it.next();
	
				// obtem certificado do assinador
				X509Certificate x509Cert = BouncyCastleUtil.obtemCertificado(sd, sinfo);
				if(x509Cert != null){
					this.certificado = new Trt3Certificado(x509Cert);
					
					// Verifica se o certificado do assinador deste carimbo possui
					// o OID 1.3.6.1.5.5.7.3.8
					if (this.possuiOIDTimeStamp(this.certificado.getX509Certificate())) {
						this.possuiOIDTimeStamp = true;
					} else {
						this.possuiOIDTimeStamp = false;
					}
					log.trace("possuiOIDTimeStamp = " + this.possuiOIDTimeStamp);
					
					// The two signature-algorithm OIDs, logged as SHA1 and MD5, choose the digest
					// for the certificate hash; any other algorithm leaves hashCertificado
					// unchanged.
					if (this.certificado.getX509Certificate().getSigAlgOID().equalsIgnoreCase("1.2.840.113549.1.1.5")) {
						log.trace("SHA1");
						this.hashCertificado = getHashCertificado("SHA1", this.certificado.getX509Certificate().getEncoded());
					} else if (this.certificado.getX509Certificate().getSigAlgOID().equalsIgnoreCase("1.2.840.113549.1.1.4")) {
						log.trace("MD5");
						this.hashCertificado = getHashCertificado("MD5", this.certificado.getX509Certificate().getEncoded());
					}
	
					DigestCalculatorProvider digestProvider = new JcaDigestCalculatorProviderBuilder().build();
					// Success returns 1 at once, so later signers are never checked; a failed
					// check throws with no message.
					if(sinfo.verify(new JcaSignerInfoVerifierBuilder(digestProvider).setProvider("BC").build(this.certificado.getX509Certificate()))){
						log.trace("sninfo.verify = true");
						return 1;
					}else{
						throw new InternalCarimboDeTempoException();
					}
				}
			}
			throw new InternalCarimboDeTempoException("Erro na verificação da assinatura do carimbo!");
		} catch (CertificateExpiredException e) {
			// The expired and not-yet-valid handlers sit before the multi-catch because both
			// extend CertificateException; placing them after it would make them unreachable and
			// fail to compile.
			throw new InternalCarimboDeTempoException("Certificado da assinatura do carimbo está expirado!");
		} catch (CertificateNotYetValidException e) {
			throw new InternalCarimboDeTempoException("Certificado da assinatura do carimbo ainda não está válido!");
		} catch (IOException | CertificateException | OperatorCreationException | CMSException ex){
			throw new InternalCarimboDeTempoException("Erro ao obter os certificados da assinatura");
		}
	}
	
	/**
	 * Verifica uma assinatura
	 * 
	 * @param sd
	 *		CMSSignedData
	 * @throws InternalCarimboDeTempoException
	 */
	@SuppressWarnings("unchecked")
	private void verificaUmaAssinatura(CMSSignedData sd) throws InternalCarimboDeTempoException{
		// Checks only the first signer; an empty signer set makes next() throw, and the generic
		// catch below converts that.
		log.trace(">>> verificaUmaAssinatura(CMSSignedData");
		
		try {
			SignerInformationStore sis = sd.getSignerInfos();
			Collection<SignerInformation> signerColl = sis.getSigners();
			SignerInformation sinfo = signerColl.iterator().next();

			// obtem certificado do assinador
			X509Certificate x509Cert = BouncyCastleUtil.obtemCertificado(sd, sinfo);
			if(x509Cert != null){
				this.certificado = new Trt3Certificado(x509Cert);
				
				// Verifica se o certificado do assinador deste carimbo possui
				// o OID 1.3.6.1.5.5.7.3.8
				if(this.possuiOIDTimeStamp(this.certificado.getX509Certificate())){
					this.possuiOIDTimeStamp = true;					
				}else{
					this.possuiOIDTimeStamp = false;
				}
				// Unlike the multi-signer path, the hash here is always Trt3Certificado's SHA-1
				// value, whatever the signature algorithm.
				this.hashCertificado = this.certificado.getHashSHA1();
				
				DigestCalculatorProvider digestProvider = new JcaDigestCalculatorProviderBuilder().build();
				if(!sinfo.verify(new JcaSignerInfoVerifierBuilder(digestProvider).setProvider("BC").build(this.certificado.getX509Certificate()))){
					throw new InternalCarimboDeTempoException();
				}
			} else {
				throw new InternalCarimboDeTempoException("Erro na verificação da assinatura do carimbo!");
			}
		} catch (CertificateExpiredException e) {
			throw new InternalCarimboDeTempoException("Certificado da assinatura do carimbo está expirado!");
		} catch (CertificateNotYetValidException e) {
			throw new InternalCarimboDeTempoException("Certificado da assinatura do carimbo ainda não está válido!");
		} catch (Exception e) {
			// This catch also takes the InternalCarimboDeTempoException thrown above. The
			// no-certificate case therefore reaches callers as "assdig ex: Erro na verificação da
			// assinatura do carimbo!".
			throw new InternalCarimboDeTempoException("assdig ex: "+e.getMessage());
		}
	}
	
	/**
	 * Retorna hash do certificado
	 * 
	 * @param algoritmo
	 * @param certBytes
	 * @return byte[]
	 */
	private byte[] getHashCertificado(String algoritmo, byte[] certBytes){
		try{
			// Any failure, such as an unavailable algorithm name, yields null instead of an
			// exception.
			MessageDigest md = MessageDigest.getInstance(algoritmo);
			md.update(certBytes);
			return md.digest();
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Verifica o conteudo original
	 * 
	 * @param docOriginal
	 * @throws InternalCarimboDeTempoException
	 */
	public void verificarConteudoOriginal(byte[] docOriginal) throws InternalCarimboDeTempoException{
		log.trace(">>> verificarConteudoOriginal(byte[])");
		
		if(docOriginal == null)
			throw new InternalCarimboDeTempoException("O documento fornecido para verificação é nulo!");
		// tstInfo exists only when a token was parsed, so a refused response fails here.
		if(this.tstInfo == null)
			throw new InternalCarimboDeTempoException();
		
		byte[] hash = null;
		//verifica se os hashes do docOriginal e do hashedMessage são iguais.
		//se falhar uma exceção é lançada.
		try{
			// The algorithm comes from TSTInfo, and the digest must equal its stored hash byte for
			// byte. A mismatch is thrown inside the try, so it reaches callers with the same "Não
			// foi possível extrair o hash" message as a lookup failure.
			hash = MessageDigest.getInstance(this.tstInfo.getAlgoritmoOID()).digest(docOriginal);
			if(!Arrays.equals(hash, this.tstInfo.getHash()))
				throw new InternalCarimboDeTempoException();
		}catch(Exception e){
			log.error("Não foi possível extrair o hash do documento", e);
			throw new InternalCarimboDeTempoException("Não foi possível extrair o hash do documento!", e);
		}
	}
	
	/**
	 * Verifica se o certificado possui o OID timestamp
	 * 
	 * @param cert
	 * 
	 * @return boolean
	 */
	private boolean possuiOIDTimeStamp(X509Certificate cert) throws CertificateParsingException{
		log.trace(">>> possuiOIDTimeStamp(X509Certificate");
		
		// 1.3.6.1.5.5.7.3.8 é um propósito da extensão de uso estendido de chave
		List<String> valor = cert.getExtendedKeyUsage();
		if(valor != null && valor.contains("1.3.6.1.5.5.7.3.8")){
			log.trace("return true");
			return true;
		}else{
			log.trace("return false");
			return false;
		}
	}
	
	/**
	 * @return o código numérico do status informado pelo carimbador. Se o status do
	 * PKI não estiver preenchido este método retornará -1
	 */
	public int getPKIFailureInfo() {
		if (this.pkiStInfo.getFailInfo() != null)
			return this.pkiStInfo.getFailInfo().intValue();
		else
			return -1;
	}
	
	/**
	 * @return a descrição do erro, fornecida pelo carimbador, em caso de denegação
	 * @throws InternalCarimboDeTempoException
	 */
	public String getPKIFailureInfoDescricao() throws InternalCarimboDeTempoException {
		String descricao = null;
		try {
			// Statuses 0 and 1 have no failure text. That throw is caught below and rethrown with
			// the "Descrição de erro indisponível" prefix, as is a missing status string; only the
			// first status string is read.
			if (this.getPKIStatusInfo() <= 1) {
				throw new InternalCarimboDeTempoException("Carimbo válido! Não possui descrição de erro FailureInfo");
			} else {
				
				//Copiando a descrição para uma String
				descricao = this.pkiStInfo.getStatusString().getStringAt(0).getString();	
			}
		} catch (Exception e) {
			throw new InternalCarimboDeTempoException("Descrição de erro indisponível: " + e.getMessage(), e);
		}
		
		return descricao;
	}
	
	/**
	 * Retorna o hash do certificado
	 * 
	 * @return byte[]
	 */
	public byte[] getHashCertificado(){
		return this.hashCertificado;
	}
	
	/**
	 * Retorna a assinatura
	 * 
	 * @return byte[]
	 */
	public byte[] getAssinatura(){
		return this.assinatura;
	}
	
	/**
	 * Retorna o certificado
	 * 
	 * @return Certificado
	 */
	public Certificado getCertificado(){
		return this.certificado;
	}
	
	public Date getDataCarimbo(){
		return this.dataCarimbo;
	}
	
}
