/*
 * Gets the current time and time-stamps signatures through a remote HTTP service at one configured
 * URL, retrying failed attempts. getDataAtual loops over internalGetDataAtual, which sends the
 * reference-time source as a query parameter and parses a textual date from the reply.
 * carimbaAssinatura loops over the inherited stamping call. getDigestAssinatura and getTspResponse
 * are overridden to send a SHA-1 digest as URL-safe Base64 and to decode a Base64 reply. The URL,
 * timeouts, retry count and time source are mutable fields that all these calls share, and
 * isAccessible probes the same URL.
 */
package br.jus.trt3.assinatura.custom.protocolizadora;

import br.jus.trt3.assinatura.api.FonteDataReferencia;
import br.jus.trt3.assinatura.api.NetworkException;
import br.jus.trt3.assinatura.api.protocolizadora.CarimboDeTempoException;
import br.jus.trt3.assinatura.api.util.AssinaturaDigitalUtilException;
import br.jus.trt3.assinatura.api.util.HashUtil;
import br.jus.trt3.assinatura.api.util.NetworkUtil;
import br.jus.trt3.assinatura.custom.util.Trt3CodecUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProxyProtocolizadora extends Trt3Protocolizadora {
	
	/**
	 * Query parameter name under which internalGetDataAtual sends fonteDataReferencia.
	 */
	private static final String PARAM_FONTE_DATA_REFERENCIA = "fonteDataReferencia";
	private static final Log log = LogFactory.getLog(ProxyProtocolizadora.class);
	
    /**
     * Base endpoint for both the time query and the stamping request: internalGetDataAtual appends
     * its query string to it, while getTspResponse and isAccessible use it as is.
     */
    protected String url;
    
	/**
	 * Time source sent with each time query; if it is later set to null, the next
	 * internalGetDataAtual call replaces it with MELHOR_ESFORCO.
	 */
	private FonteDataReferencia fonteDataReferencia = FonteDataReferencia.MELHOR_ESFORCO;
	
	/**
	 * The connection timeout here and the read timeout below are passed to each
	 * NetworkUtil.baixarArquivo call in this class.
	 */
	private int connectionTimeout = 90000;
	
	private int readTimeout = 60000;	
	
	/**
	 * Extra attempts after the first: the loops run while count <= retries, so 0 means one attempt
	 * and 2 means three; a negative value means no attempt at all and an immediate failure.
	 */
	private int retries = 0;
    
    public ProxyProtocolizadora(String url) {
    	this.url = url;
    	fonteDataReferencia = FonteDataReferencia.MELHOR_ESFORCO;
    }
    
    public ProxyProtocolizadora(String url, FonteDataReferencia fonteDataReferencia) {
    	this.url = url;
    	this.fonteDataReferencia = fonteDataReferencia;
    }
    
    public String getUrl() {
		return url;
	}
    
    public void setUrl(String url) {
		this.url = url;
	}
    public int getRetries() {
		return retries;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public FonteDataReferencia getFonteDataReferencia() {
		return fonteDataReferencia;
	}

	public void setFonteDataReferencia(FonteDataReferencia fonteDataReferencia) {
		this.fonteDataReferencia = fonteDataReferencia;
	}

    /**
     * Calls internalGetDataAtual up to retries + 1 times and stops at the first non-null result. A
     * malformed URL aborts at once, because retrying cannot change it; parse, network and any
     * other errors are remembered and retried. When all attempts fail, it throws
     * CarimboDeTempoException with the attempt count and the last error's message, but without the
     * error attached as cause.
     */
    @Override
    public Calendar getDataAtual() throws CarimboDeTempoException {
    	log.trace(">> ProxyProtocolizadora::getDataAtual()");    
    	log.trace("ProxyProtocolizadora:: retries set to "+getRetries());
    	   	
    	Calendar dataAtual = null;
    	Throwable erro = null;

    	int count = 0; 
    	
    	// Example with retries = 1: attempt 1 fails, count is 1, and the loop repeats because 1 <=
    	// 1; attempt 2 fails, count is 2, the loop ends, and the message reports 2 attempts.
    	while (dataAtual == null && count <= getRetries()) {
    		try {  
    			count++;
    			log.debug("ProxyProtocolizadora:: TENTATIVA #"+count); 
    			dataAtual = internalGetDataAtual();
	    	} catch (java.net.MalformedURLException e) {
	    		String msg = "ProxyProtocolizadora:: Erro na URL [desistindo]: "
	    			+ getUrl();
	    		log.error(msg);
	    		// Thrown from inside a catch clause, so the Throwable handler below does not catch
	    		// it, and the loop ends.
	    		throw new CarimboDeTempoException(msg, e);
	    	} catch (java.text.ParseException e) {
	    		String msg = "ProxyProtocolizadora:: Erro de parsing: " + e.getMessage();
	    		log.error(msg);
	    		erro = e;
	    	} catch (NetworkException e) {
	    		String msg = "ProxyProtocolizadora:: Erro de rede: "	+ e.getMessage();
	    		log.error(msg);
	    		erro = e;	    		
	    	} catch (java.lang.Throwable t) {
	    		String msg = "ProxyProtocolizadora:: Erro inesperado: ["+ t.getClass().getName() + "]" + t.getMessage();
	    		log.error(msg);
	    		erro = t;	    		 
    		}
    	}
    	
    	// Also reached with erro still null when retries is negative and the loop never ran, which
    	// gives a message of 0 attempts.
    	if (dataAtual == null) {
			log.error("ProxyProtocolizadora:: desistindo apos " + count + " tentativas.");
	        if (null != erro) {
	        	log.error("ProxyProtocolizadora:: ultimo erro: " + erro.getMessage(), erro);
	        } else {
	        	log.error("ProxyProtocolizadora:: sem registro de erro ?");
	        }
	        
	        StringBuilder msgExcecao = new StringBuilder("Obtenção da hora falhou após " + count +" tentativas.");
	        if (erro != null) {
	        	msgExcecao.append(" Último erro: ").append(erro.getMessage());
	        }
	        
	        throw new CarimboDeTempoException(msgExcecao.toString());
		}		
		
		return dataAtual;
    }
    
    /**
     * Builds url + "?fonteDataReferencia=" + the enum's string form, downloads the reply body and
     * parses it as year/month/day hour:minute:second zone. When the inherited reportLocalTime flag
     * is set, it skips the network entirely and returns the local clock.
     */
    protected Calendar internalGetDataAtual() throws java.net.MalformedURLException, ParseException, NetworkException {
    	log.trace(">> ProxyProtocolizadora::internalGetDataAtual()");  
    	
		if (reportLocalTime) {
			log.warn("ProxyProtocolizadora:: AVISO: Usando timestamp local.");
			return Calendar.getInstance();
		}    	
    	
		StringBuilder strUrl = new StringBuilder();		
		strUrl.append(getUrl());
		
		// Writes the default back into the field, so the substitution persists for later calls.
		if (fonteDataReferencia == null) {
			fonteDataReferencia = FonteDataReferencia.MELHOR_ESFORCO;				
		}			
		strUrl.append("?"+PARAM_FONTE_DATA_REFERENCIA+"=").append(fonteDataReferencia);
		
        java.net.URL urlComParametro = new java.net.URL(strUrl.toString());	
        byte[] dataRaw = NetworkUtil.baixarArquivo(urlComParametro, null, null, getConnectionTimeout(), getReadTimeout());
        // Decodes the bytes with the platform default charset.
        String dataAsString = new String(dataRaw);
        log.trace("ProxyProtocolizadora:: Data no formato textual obtida: " + dataAsString);

        // Each call creates its own formatter, so no SimpleDateFormat instance is shared between
        // threads; a reply that does not match the pattern raises ParseException, which
        // getDataAtual retries.
        Date data = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z").parse(dataAsString);
        
        log.trace("ProxyProtocolizadora:: Data local no sistema : " + Calendar.getInstance().getTime());
        log.trace("ProxyProtocolizadora:: Data obtida via proxy : " + data);
        // The Calendar keeps the default time zone and locale; only its instant is set from the
        // parsed date.
        Calendar dataAtual = Calendar.getInstance();
        dataAtual.setTime(data);        
        return dataAtual;    
    }
        
	/**
	 * Uses the same retry scheme as getDataAtual around the inherited carimbaAssinatura: at most
	 * retries + 1 attempts, with every failure type retried. The final exception reports only the
	 * attempt count; the last error is logged with its stack trace but is not attached.
	 */
	@Override
	public byte[] carimbaAssinatura(byte[] assinatura) throws CarimboDeTempoException {
    	log.trace(">> ProxyProtocolizadora::carimbaAssinatura()");
    	log.trace("ProxyProtocolizadora:: retries set to "+getRetries());
    	
		byte[] carimbo = null;
    	Throwable erro = null;
    	int count = 0; 
    	
    	while (carimbo == null && count <= getRetries()) {
    		
    		try {
    			count++;
    			log.debug("ProxyProtocolizadora:: TENTATIVA #"+count);    			
    			carimbo = super.carimbaAssinatura(assinatura);    			
	    	} catch (InternalCarimboDeTempoException e) {
	    		String msg = "ProxyProtocolizadora:: Erro inesperado: [InternalCarimboDeTempoException]" + e.getMessage();
	    		log.error(msg);	    			    		
	    		erro = e;
	    	} catch (CarimboDeTempoException e) {
	    		String msg = "ProxyProtocolizadora:: Erro inesperado: [CarimboDeTempoException]" + e.getMessage();
	    		log.error(msg);	    		
	    		erro = e;
	    	} catch (java.lang.Throwable t) {
	    		String msg = "ProxyProtocolizadora:: Erro inesperado: ["+ t.getClass().getName() + "]" + t.getMessage();
	    		log.error(msg);	    		
	    		erro = t;	    		 
    		}
    	}
    	
    	if (carimbo == null) {
	    	log.error("ProxyProtocolizadora:: desistindo apos " + count + " tentativas.");
	        if (null != erro) {
	        	log.error("ProxyProtocolizadora:: ultimo erro: " + erro.getMessage(), erro);
	        } else {
	        	log.error("ProxyProtocolizadora:: sem registro de erro ?");
	        }	        		
	        
	        throw new CarimboDeTempoException("ProxyProtocolizadora:: desistindo apos " + count + " tentativas.");
	    }
    	
    	return carimbo;
    }
    
	/**
	 * The service receives the SHA-1 of the signature and asks its TSA for a SHA-1 imprint.
	 */
	@Override
	protected byte[] getDigestAssinatura(byte[] assinatura) throws AssinaturaDigitalUtilException {
		// Produces the 20-byte SHA-1 of the entire signature byte array.
		return HashUtil.getSHA1(assinatura);
	}

	/**
	 * Sends the digest as the single parameter "assinatura" in URL-safe Base64, and reads the
	 * reply body as URL-safe Base64 text of the response bytes. Each of the three checked failures
	 * is logged and rethrown as InternalCarimboDeTempoException with the original as cause, a type
	 * that carimbaAssinatura's loop catches and retries.
	 */
	@Override
	protected byte[] getTspResponse(byte[] originalRawSignatureHash) throws InternalCarimboDeTempoException {
		try {
			log.trace(">> ProxyProtocolizadora::getTspResponse(byte[]");

			URL urlCarimbo = new URL(getUrl());
	
			String originalRawSignatureHashBase64 = Trt3CodecUtil.toUrlBase64(originalRawSignatureHash);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("assinatura", originalRawSignatureHashBase64);
	
			log.trace("ProxyProtocolizadora:: Invocando serviço remoto ...");
			byte[] assinaturaComCarimboBase64 = NetworkUtil.baixarArquivo(urlCarimbo, params, null, getConnectionTimeout(), getReadTimeout());
			log.trace("ProxyProtocolizadora:: ... de volta com o resultado.");
			// The reply bytes become a String in the platform default charset before decoding.
			return Trt3CodecUtil.fromUrlBase64(new String(assinaturaComCarimboBase64));	
		} catch (MalformedURLException e) {
			log.error("ProxyProtocolizadora::getTspResponse got Malformed url exception.");
			throw new InternalCarimboDeTempoException("ProxyProtocolizadora::getTspResponse got Malformed url exception.", e);
		} catch (NetworkException e) {
			log.error("ProxyProtocolizadora::getTspResponse got NetworkException.");
			throw new InternalCarimboDeTempoException("ProxyProtocolizadora::getTspResponse got NetworkException.", e);
		} catch (AssinaturaDigitalUtilException e) {
			log.error("ProxyProtocolizadora::getTspResponse got AssinaturaDigitalUtilException.");
			throw new InternalCarimboDeTempoException("ProxyProtocolizadora::getTspResponse got AssinaturaDigitalUtilException.", e);
		}
	}


	@Override
	public int getConnectionTimeout() {
		return connectionTimeout;
	}
	
	@Override
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}	
	
	@Override
	public int getReadTimeout() {
		return readTimeout;
	}
	
	@Override
	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}
	
	@Override
	public String toString() {
		return String.format("ProxyProtocolizadora: %s", getUrl());
	}
	
	/**
	 * Sends a HEAD request to the base URL, with no query string, and returns true only for status
	 * 200; redirects and other statuses give false, and malformed URLs and I/O errors are logged
	 * and also give false.
	 */
	@Override
	public boolean isAccessible() {
		boolean result = false;
		try {
			URL urlServico = new URL(getUrl());
			HttpURLConnection httpConnection = (HttpURLConnection) urlServico.openConnection();
			httpConnection.setRequestMethod("HEAD");
			result =  httpConnection.getResponseCode() == 200;
		} catch (MalformedURLException ex) {
			log.error("URL não está num formato correto: " + getUrl(), ex);
		} catch (IOException ex) {
			log.error("Erro ao abrir URL: " + getUrl(), ex);
		}
		return result;
	}	
}
