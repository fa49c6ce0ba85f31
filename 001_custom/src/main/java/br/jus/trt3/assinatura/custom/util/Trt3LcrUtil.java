package br.jus.trt3.assinatura.custom.util;

import br.jus.trt3.assinatura.api.lcr.LCR;
import br.jus.trt3.assinatura.custom.Trt3LCR;

import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe utilitária específica para às LCRs (CRLs).
 */
public class Trt3LcrUtil {

	/**
	 * Converte uma lista de X509CRL em uma lista de LCRs customizadas.
	 * 
	 * @param list uma lista de X509CRL
	 * @return uma lista de LCRs customizadas
	 */
	public static List<LCR> converteParaTrt3LCR(List<X509CRL> list) {
		List<LCR> result = new ArrayList<LCR>();
		// Order is kept, with one Trt3LCR per CRL. An empty list gives a new empty list.
		for(X509CRL crl : list) {
			result.add(new Trt3LCR(crl));
		}
		
		return result;
	}
}
