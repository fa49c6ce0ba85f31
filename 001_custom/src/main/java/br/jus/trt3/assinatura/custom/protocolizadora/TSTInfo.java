/*
 * Decodes the TSTInfo structure of a time-stamp token into plain fields at construction;
 * afterwards the object is only read through getters. The constructor unwraps the second element
 * of the given sequence and re-parses its octets as DER. It reads the fixed leading elements in
 * order, then classifies each optional trailing element by its ASN.1 type. Any decoding problem
 * surfaces as InternalCarimboDeTempoException.
 */
package br.jus.trt3.assinatura.custom.protocolizadora;

import br.jus.trt3.assinatura.custom.util.BouncyCastleUtil;

import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.tsp.Accuracy;
import org.bouncycastle.asn1.tsp.MessageImprint;
import org.bouncycastle.asn1.x509.GeneralName;


class TSTInfo 
{
	private static final Log log = LogFactory.getLog(TSTInfo.class);
	
	private int versao;
	private String policyID;
	private String algoritmoOID;
	private byte[] hash;
	private BigInteger numeroSerial;
	private String genTime;
	private int precisaoSegundos;
	private int precisaoMilis;
	private int precisaoMicros;
	private boolean ordering;
	private BigInteger nonce;
	private GeneralName tsa;
	private String oidExtensao = null;
	private String valorExtensao = null;
	private boolean extensaoCritica = false;
	private Accuracy accuracy;
	private Date genDate;

	
	/**
	 * Precondition: element 1 of tst is a DLTaggedObject holding a DEROctetString; otherwise the
	 * cast fails and is wrapped like any other error. Fewer than five inner elements make the
	 * enumeration throw NoSuchElementException, which is also wrapped.
	 */
	public TSTInfo(ASN1Sequence tst) throws InternalCarimboDeTempoException {

		log.trace(">>> TSTInfo(ANS1Sequence)");
		extensaoCritica = false;

		try {
			DLTaggedObject derTagged = (DLTaggedObject) tst.getObjectAt(1);
			DEROctetString tstInfo = (DEROctetString) derTagged.getObject();
			
			ASN1Primitive der = ASN1Primitive.fromByteArray(tstInfo.getOctets());
			ASN1Sequence seq = (ASN1Sequence) der;
			
			Enumeration e = seq.getObjects();
			// Mandatory elements come in a fixed order: version, policy OID, message imprint,
			// serial number, generation time.
			versao = ASN1Integer.getInstance(e.nextElement()).getValue().intValue();
			policyID = ASN1ObjectIdentifier.getInstance(e.nextElement()).getId();
			
			MessageImprint msgImprint = MessageImprint.getInstance(e.nextElement());
			algoritmoOID = msgImprint.getHashAlgorithm().getAlgorithm().getId();
			hash = msgImprint.getHashedMessage();
			
			numeroSerial = ASN1Integer.getInstance(e.nextElement()).getValue();		
			Object obj = e.nextElement();
			// Keeps both the library's string form, which getGenTime trims, and a Date.
			genTime = DERGeneralizedTime.getInstance(obj).getTime();
			genDate = DERGeneralizedTime.getInstance(obj).getDate();
			ordering = false;
			
			// Optional trailing elements are told apart by type, not position: a tagged object is
			// the tsa or an extension, a sequence is accuracy, a boolean is ordering, an integer
			// is the nonce. Fields never seen keep their defaults: precision 0, ordering false,
			// nonce and tsa null.
			while (e.hasMoreElements()) {
				ASN1Primitive ob = (ASN1Primitive) e.nextElement();
				if (ob instanceof ASN1TaggedObject) {
					DLTaggedObject tagged = (DLTaggedObject) ob;
					switch (tagged.getTagNo()) {
					case 0:
						// Tag 0 is read as explicitly tagged.
						tsa = GeneralName.getInstance(tagged, true);
						break;
					case 1:
						// Tag 1 is read as implicitly tagged, and only its first extension is
						// kept. If that extension's second element is a boolean, it sets the
						// critical flag and no value is read; otherwise the second element is
						// taken as an octet string and decoded as text in the default charset.
						ASN1Sequence seqExtensao = ASN1Sequence.getInstance(ASN1Sequence.getInstance(tagged, false).getObjectAt(0));
						oidExtensao = ((ASN1ObjectIdentifier) seqExtensao.getObjectAt(0)).getId();
						
						if (seqExtensao.getObjectAt(1) instanceof ASN1Boolean) {
							extensaoCritica = ((ASN1Boolean) seqExtensao.getObjectAt(1)).isTrue();
						} else {
							valorExtensao = new String(((DEROctetString) seqExtensao.getObjectAt(1)).getOctets());
						}
						break;
					default:
						// An unknown tag fails the whole parse; the catch below rewraps it as
						// InternalCarimboDeTempoException.
						throw new IllegalArgumentException("Erro ao decodificar TSTInfo tag " + tagged.getTagNo());
					}
				} else if (BouncyCastleUtil.isDEROrDLSequence(ob)) {
					accuracy = Accuracy.getInstance(ob);
					if (accuracy != null) {
						if (accuracy.getSeconds() != null) {
							precisaoSegundos = accuracy.getSeconds().getValue().intValue();
						}
						if (accuracy.getMillis() != null) {
							precisaoMilis = accuracy.getMillis().getValue().intValue();
						}
						if (accuracy.getMicros() != null) {
							precisaoMicros = accuracy.getMicros().getValue().intValue();
						}
					}
				} else if (ob instanceof ASN1Boolean) {
					ordering = ASN1Boolean.getInstance(ob).isTrue();
				} else if (ob instanceof ASN1Integer) {
					nonce = ASN1Integer.getInstance(ob).getValue();
				}
			}	
		} catch (Exception e) {
			log.error("Erro na estrutura TSTInfo do carimbo", e);
			throw new InternalCarimboDeTempoException("Erro na estrutura TSTInfo do carimbo!", e);
		}
	}

	public int getVersao() {
		return versao;
	}

	public String getPolicyID() {
		return policyID;
	}

	public String getAlgoritmoOID() {
		return algoritmoOID;
	}

	public byte[] getHash() {
		return hash;
	}

	public BigInteger getNumeroSerial() {
		return numeroSerial;
	}

	/**
	 * Drops the last nine characters of the library's time string and appends "Z"; a string ending
	 * in a nine-character offset such as "GMT+00:00" thus ends in "Z". This assumes genTime has at
	 * least nine characters.
	 */
	public String getGenTime() {
		return genTime.substring(0, genTime.length() - 9) + "Z";
	}

	/**
	 * Accuracy parts are 0 when absent, so an explicit 0 cannot be told apart from a missing
	 * value.
	 */
	public int getPrecisaoSegundos() {
		return precisaoSegundos;
	}

	public int getPrecisaoMilis() {
		return precisaoMilis;
	}

	public int getPrecisaoMicros() {
		return precisaoMicros;
	}

	public boolean getOrdering() {
		return ordering;
	}

	public BigInteger getNonce() {
		return nonce;
	}

	public GeneralName getTSA() {
		return tsa;
	}

	public String getOidExtensao() {
		return oidExtensao;
	}

	public String getValorExtensao() {
		return valorExtensao;
	}

	public boolean getCriticaExtensao() {
		return extensaoCritica;
	}
	
	public Date getGenDate() {
		return genDate;
	}
}
