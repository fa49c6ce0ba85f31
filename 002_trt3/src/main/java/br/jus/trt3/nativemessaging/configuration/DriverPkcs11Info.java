package br.jus.trt3.nativemessaging.configuration;

import java.io.Serializable;

/**
 * Esta classe simples armazena informações sobre um driver PKCS11
 * Ela é utilizada para configuração
 *
 */
public class DriverPkcs11Info implements Serializable{
	
	/**
	 * Changing this breaks reading instances serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	/** Path completo do arquivo do driverPKCS11 */
	protected String path;
	
	public  String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	/** Informa se o path definido existe ou não. */
	protected boolean present;
	
	/**
	 * This is a stored flag with no check of the file system. PKCS11ConfigUtils fills it from
	 * DriverPKCS11.isPresent.
	 */
	public boolean isPresent() {
		return present;
	}

	public void setPresent(boolean present) {
		this.present = present;
	}
	
	/**  Informa se o driver é do sistema ou foi configurado pelo usuário */
	protected boolean system;

	public boolean isSystem() {
		return system;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}
	
	
}
