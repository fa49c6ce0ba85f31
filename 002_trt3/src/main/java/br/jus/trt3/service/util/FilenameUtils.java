package br.jus.trt3.service.util;

/**
 * Utilidades de nomes de arquivo (repassa ao commons-io).
 */
public class FilenameUtils {

	/**
	 * Extensão após o último '.', ou "" quando não há (nunca null para nome não nulo).
	 */
	public static String getExtension(String fileName) {
		return org.apache.commons.io.FilenameUtils.getExtension(fileName);
	}
}
