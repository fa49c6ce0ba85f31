package br.jus.trt3.assinatura.custom.protocolizadora;

import br.jus.trt3.assinatura.api.protocolizadora.CarimboDeTempoException;
import br.jus.trt3.assinatura.api.protocolizadora.Protocolizadora;
import br.jus.trt3.assinatura.api.util.AssinaturaDigitalUtilException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;

/**
 * 
 * Implementação de um cliente de carimbo de tempo
 * 
 */
public class Trt3Protocolizadora implements Protocolizadora {

	private static final Log log = LogFactory
			.getLog(Trt3Protocolizadora.class);

	private TSPClient tspClient;

	/**
	 * Host padrão do servidor de timestamping
	 */
	public static final String DEFAULT_HOST = "carimbo-tempo.example";

	/**
	 * Porta padrão do servidor de timestamping
	 */
	public static final int DEFAULT_PORT = 318;

	// Configuração que instrui o serviço a retornar o horário local ao invés
	// do servidor de carimbo de tempo - default é consultar o servidor
	protected boolean reportLocalTime = false;

	/**
	 * Instancia um serviço de carimbo para o servidor de timestamp padrão
	 */
	public Trt3Protocolizadora() {
		tspClient = new BouncyCastleTSPClient(DEFAULT_HOST);
	}

	/**
	 * Instancia um serviço de carimbo para um determinado servidor de
	 * timestamp.
	 * 
	 * @param servidor
	 */
	public Trt3Protocolizadora(String servidor) {
		tspClient = new BouncyCastleTSPClient(servidor);
	}

	/**
	 * Instancia um serviço de carimbo para um determinado servidor de
	 * timestamp.
	 * 
	 * @param servidor
	 * @param porta
	 */
	public Trt3Protocolizadora(String servidor, int porta) {
		tspClient = new BouncyCastleTSPClient(servidor, porta);
	}

	@Override
	public Calendar getDataAtual() throws CarimboDeTempoException {
		Calendar ret = null;
		log.trace(">> getDataAtual");

		// reportLocalTime affects only this method. carimbaAssinatura and carimbaDigest always
		// contact the server.
		if (reportLocalTime) {
			log.warn("AVISO: Usando timestamp local.");
			ret = Calendar.getInstance();
		} else {
			// Hash qualquer para obter o timestamp, o mesmo será desconsiderado
			final byte[] hash = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
					14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28,
					29, 30, 31, 32 };

			// Faz a requisição de carimbo
			log.debug("Enviando requisição ao TSPClient ...");
			// The fixed 32-byte value has the length of the SHA-256 digests that carimbaAssinatura
			// sends. Only the time in the reply is used, so its content does not matter.
			TSPResponse tspResponse = tspClient.getResponse(hash);

			if (tspResponse.isOk()) {
				ret = tspResponse.getTimestamp();
			} else {
				// The status is reported by its enum ordinal, so the number is its declaration
				// position in the status enum and not a protocol code.
				String errorMsg = "Resposta da ACT indicou erro com código: "
						+ tspResponse.getStatus().ordinal() + " ["
						+ tspResponse.getStatusString() + "]";
				log.error(errorMsg);
				throw new CarimboDeTempoException(errorMsg);
			}
		}

		return ret;
	}

	@Override
	public byte[] carimbaAssinatura(byte[] assinatura)
			throws CarimboDeTempoException {

		log.trace(">> carimbaAssinatura(byte[])");

		// Check for null
		if (null == assinatura) {
			log.error("Assinatura nula recebida para adição de carimbo de tempo.");
			throw new IllegalArgumentException(
					"Assinatura nula recebida para adição de carimbo de tempo.");
		}

		// Variável de retorno
		byte[] assinaturaComCarimbo = null;

		try {
			// Prepara a nova informação a ser inserida na Assinatura do
			// assinante
			CMSSignedData originalCmsSignedData = new CMSSignedData(assinatura);

			Collection<SignerInformation> originalSignatarios = originalCmsSignedData
					.getSignerInfos().getSigners();

			// Usado para coletar as signatarias em ordem
			Collection<SignerInformation> novosSignatarios = new ArrayList<SignerInformation>();

			// Each signer triggers its own server request, so a signature with N signers costs N
			// round trips before anything is returned.
			for (SignerInformation originalSignerInformation : originalSignatarios) {

				// Any signer that already carries a timestamp aborts the whole call, even after
				// earlier signers were stamped. No partial result is returned, and replies already
				// received for earlier signers are discarded.
				if (possuiTimeStamp(originalSignerInformation)) {
					log.error("Não sei lidar com assinaturas que já contenham um carimbo de tempo; aguarde um CarimboDeTempoException ...");
					throw new CarimboDeTempoException(
							"Erro ao efetuar carimbo: assinatura já contém carimbo de tempo.");
				}

				// Obtém a assinatura do assinante
				byte[] originalRawSignature = originalSignerInformation
						.getSignature();

				// Computa o digest da assinatura
				byte[] originalRawSignatureHash = getDigestAssinatura(originalRawSignature);

				// Obtem o timestamp dada a assinatura
				byte[] encodedTimeStampToken = getTspResponse(originalRawSignatureHash);

				// Parse desta porção á estrutura de chaves/valores BouncyCastle
				ASN1ObjectIdentifier oidTimeStamp = new ASN1ObjectIdentifier(
						"1.2.840.113549.1.9.16.2.14"); // Identificador para
														// um
														// carimbo de tempo
				ASN1Primitive derObj = ASN1Primitive
						.fromByteArray(encodedTimeStampToken);

				// Cria o atributo para ser inserido
				Attribute unsignedAttributeCarimboDeTempo = new Attribute(
						oidTimeStamp, new DERSet(derObj));

				// Cria base hashtable para o atributo do carimbo de tempo, com os atributos não
				// assinados que o signatário já tinha (contra-assinaturas, por exemplo)
				Hashtable ht = (null != originalSignerInformation.getUnsignedAttributes()) ? originalSignerInformation
						.getUnsignedAttributes().toHashtable() : new Hashtable();
				ht.put(oidTimeStamp, unsignedAttributeCarimboDeTempo);
				AttributeTable newUnsignedAttributes = new AttributeTable(ht);
				// Insere este no bojo de atributos da assinatura original
				SignerInformation signatarioCarimbado = SignerInformation
						.replaceUnsignedAttributes(originalSignerInformation,
								newUnsignedAttributes);

				// Guarda o novo objeto
				novosSignatarios.add(signatarioCarimbado);
			}

			// Define as infos de assinaturas
			SignerInformationStore newSignerInformationStore = new SignerInformationStore(
					novosSignatarios);

			// Incorpora estas assinaturas num pacotão de CMS signatures
			CMSSignedData newCmsSignedData = CMSSignedData.replaceSigners(
					originalCmsSignedData, newSignerInformationStore);

			// Prepara a resposta
			assinaturaComCarimbo = newCmsSignedData.getEncoded();

			// Fim
			log.trace("<< carimbaAssinatura(byte[])");

			return assinaturaComCarimbo;
		} catch (CMSException e) {
			// Parsing, encoding and hashing failures are wrapped with the cause kept, so callers
			// of this method only see CarimboDeTempoException or the null-argument
			// IllegalArgumentException.
			throw new CarimboDeTempoException(
					"Erro ao efetuar carimbo: assinatura recebida é inválida: "
							+ e.getMessage(), e);
		} catch (IOException e) {
			throw new CarimboDeTempoException(
					"Erro ao efetuar carimbo: erro ao anexar o carimbo à assinatura: "
							+ e.getMessage(), e);
		} catch (AssinaturaDigitalUtilException e) {
			throw new CarimboDeTempoException(
					"Erro ao efetuar carimbo: erro ao computar o digest da assinatura: "
							+ e.getMessage(), e);
		}
	}

	/**
	 * Digest da assinatura a carimbar: SHA-256, que o BouncyCastleTSPClient declara no pedido à
	 * ACT.
	 */
	protected byte[] getDigestAssinatura(byte[] assinatura)
			throws AssinaturaDigitalUtilException {
		try {
			return MessageDigest.getInstance("SHA-256").digest(assinatura);
		} catch (NoSuchAlgorithmException e) {
			throw new AssinaturaDigitalUtilException(
					"Erro ao calcular SHA-256: " + e.getMessage(), e);
		}
	}

	/**
	 * The digest is sent unchanged. carimbaAssinatura passes the getDigestAssinatura digest of the
	 * raw signature value, while carimbaDigest passes whatever digest the caller supplies. A reply
	 * whose status is not granted is reported as an exception.
	 */
	protected byte[] getTspResponse(byte[] originalRawSignatureHash)
			throws InternalCarimboDeTempoException {

		log.trace(">> Trt3Protocolizadora::getTspResponse(byte[])");

		TSPResponse tspResponse;
		tspResponse = tspClient
				.getResponse(originalRawSignatureHash);
		if (!tspResponse.isOk()) {
			String errorMsg = "Resposta da ACT indicou erro com código: "
					+ tspResponse.getStatus().ordinal() + " ["
					+ tspResponse.getStatusString() + "]";
			log.error(errorMsg);
			throw new InternalCarimboDeTempoException(errorMsg);
		}
		byte[] encodedTimeStampToken = tspResponse
				.getEncodedTimeStampToken();

		return encodedTimeStampToken;
	}

	public byte[] carimbaDigest(byte[] digest) throws CarimboDeTempoException {
		log.trace(">> Trt3Protocolizadora::carimbaDigest(byte[])");
		// Obtém o carimbo dado o digest
		return getTspResponse(digest);
	}

	/**
	 * Instrui o serviço a retornar o horário obtido localmente ao invés do
	 * servidor de carimbo de tempo. O default é consultar o servidor.
	 */
	public void setReportLocalTime() {
		this.reportLocalTime = true;
	}

	/**
	 * Versão ainda não implementada aqui, pois não há suporte a acesso a
	 * servidores NTP.
	 */
	public void setReportNtpTime() throws CarimboDeTempoException {
		// Always throws, and it leaves the current time settings unchanged.
		throw new CarimboDeTempoException(
				"Acesso a servidor NTP não implementado.");
	}

	/**
	 * Desfaz as configurações setadas. Retorna o serviço ao estado original,
	 * consultando o servidor de carimbo de tempo.
	 */
	public void resetReportTimeSettings() {
		this.reportLocalTime = false;
	}

	/**
	 * Indica se dada a assinatura, ela já possui ou não um carimbo
	 * 
	 * @param signerInformation
	 *            a assinatura (informação de um assinante
	 * @return true (verdadeiro) se já possui um carimbo de tempo anexo, false
	 *         caso contrário
	 */
	protected boolean possuiTimeStamp(SignerInformation signerInformation) {
		// This must be the same OID as the attribute added in carimbaAssinatura. If the two
		// differ, a signature stamped here would not be seen as stamped and could be stamped
		// again.
		ASN1ObjectIdentifier oidTimeStamp = new ASN1ObjectIdentifier(
				"1.2.840.113549.1.9.16.2.14"); // Identificador para um carimbo
												// de tempo

		AttributeTable unsignedAttributes = signerInformation
				.getUnsignedAttributes();

		// Pega o possível atributo
		Attribute existentTimeStamp = (null != unsignedAttributes) ? unsignedAttributes
				.get(oidTimeStamp) : null;

		// Temos um carimbo?
		boolean result = (existentTimeStamp != null);

		// Done
		return result;
	}

	//
	// MÉTODOS CONVENIÊNCIA PARA PERMITIR O ACESSO AOS ATRIBUTOS DE CONFIG DO
	// CLIENTE TSP
	//

	public int getConnectionTimeout() {
		return tspClient.getConnectionTimeout();
	}

	public void setConnectionTimeout(int connectionTimeout) {
		tspClient.setConnectionTimeout(connectionTimeout);
	}

	public int getReadTimeout() {
		return tspClient.getReadTimeout();
	}

	public void setReadTimeout(int readTimeout) {
		tspClient.setReadTimeout(readTimeout);
	}

	@Override
	public String toString() {
		// Server name and port are read from the client, so this shows the configured target
		// rather than DEFAULT_HOST and DEFAULT_PORT.
		return String.format("Trt3Protocolizadora: %s:%d",
				tspClient.getServerName(), tspClient.getServerPort());
	}

	/**
	 * Tenta efetuar uma conexão com o servidor: se não conectar dentro do
	 * tempo limite de conexão, retorna false.
	 * 
	 * @return true (verdadeiro) se a conexão foi realizada, false (falso)
	 *         caso contrário
	 */
	public boolean isAccessible() {
		// Only a TCP connect is tried and no timestamp request is sent. Any failure, including an
		// unknown host or a timeout, yields false. The socket is closed in every case. A
		// connection timeout of 0 makes connect wait without limit.
		Socket s = null;
		try {
			s = new Socket();
			s.connect(new InetSocketAddress(tspClient.getServerName(),
					tspClient.getServerPort()), getConnectionTimeout());
			return true;
		} catch (Throwable t) {
			return false;
		} finally {
			if (s != null) {
				try {
					s.close();
				} catch (Throwable e) {
				} // do nothing
			}
		}
	}

	/**
	 * Obtém o nome do servidor com o qual será efetuada a conexão para
	 * carimbar assinaturas.
	 * 
	 * @return nome do servidor sendo utilizado.
	 */
	public String getServerName() {
		return tspClient.getServerName();
	}

	/**
	 * Obtém a porta utilizada para a conexão com o servidor de carimbo de
	 * tempo.
	 * 
	 * @return número da porta sendo utilizada.
	 */
	public int getServerPort() {
		return tspClient.getServerPort();
	}
}
