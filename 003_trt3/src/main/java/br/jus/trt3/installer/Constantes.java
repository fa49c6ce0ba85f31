/*
 * Holds the file names and resource paths that the installer uses for the native signer and its
 * updater. All of them are public, static and writable. The two jar names start empty and are
 * filled from a classpath properties resource when the class is first initialized, so reading
 * either field runs that load first.
 */
package br.jus.trt3.installer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Constantes {
	
	public static String TRT3SIGNER_BAT = "trt3signer.native.bat";
	public static String TRT3SIGNER_SH = "trt3signer.native.sh";
	public static String TRT3SIGNER_JSON = "trt3signer.native.json";
	/**
	 * Holds the same value as TRT3SIGNER_JSON, so both fields name one manifest file.
	 */
	public static String TRT3SIGNER_FIREFOX_JSON = "trt3signer.native.json";
	public static String TRT3SIGNER_CHROME_JSON = "trt3signer.native.chrome.json";
	public static String TRT3SIGNER_REG = "trt3signer.reg";
	
	public static String TRT3SIGNER_UPDATER_BAT = "trt3signer.updater.bat";
	public static String TRT3SIGNER_UPDATER_SH = "trt3signer.updater.sh";
	public static String TRT3SIGNER_UPDATER_JSON = "trt3signer.updater.json";
	/**
	 * Holds the same value as TRT3SIGNER_UPDATER_JSON.
	 */
	public static String TRT3SIGNER_UPDATER_FIREFOX_JSON = "trt3signer.updater.json";
	public static String TRT3SIGNER_UPDATER_CHROME_JSON = "trt3signer.updater.chrome.json";
	
	public static String GETDOWN_TXT = "getdown.txt";
	public static String GETDOWN_JAR = "getdown-1.7.0.jar"; 
	/**
	 * Set by the static block below; it becomes null if the resource lacks the key, because
	 * getProperty returns null then.
	 */
	public static String NATIVETRT3SIGNER_JAR =""; 
	public static String NATIVETRT3SIGNER_UPDATER_JAR="";
	
	public static String PATH_FILES_RAIZ = "/files";
	/**
	 * Nested under PATH_FILES_RAIZ.
	 */
	public static String PATH_FILES_NATIVE = "/files/assinador";
	public static String LIB_ZIP = "lib.zip";
	
	// Jar names are read from /file.properties; on a read error the empty defaults are kept.
	static{
		Properties prop = new Properties();
		try (InputStream arquivo = Constantes.class.getResourceAsStream("/file.properties")) {
			prop.load(arquivo);
			NATIVETRT3SIGNER_JAR = prop.getProperty("native.trt3signer.jar.name");
			NATIVETRT3SIGNER_UPDATER_JAR = prop.getProperty("native.trt3signer.updater.jar.name");
		} catch (IOException e) {
		}
	}
}
