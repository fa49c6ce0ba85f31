/*
 * Collects the status facts about the running signer once, at construction. These are its version
 * from the JAR manifest, the OS name with its bitness, the JVM name and runtime version, and the
 * absolute path of the signer's root directory.
 */
package br.jus.trt3.nativemessaging.messages;

import br.jus.trt3.util.os.OperatingSystemInfo;

import java.io.Serializable;

import org.tinylog.Logger;

public class StatusInfo implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private String version;
	private String operatingSystem;
	private String javaVM;
	private String javaVersion;
	private String trt3SignerDir;
	
	
	
	public StatusInfo() {
		  
		try {			
			String textVersion = this.getClass().getPackage().getImplementationVersion();
			Logger.info("Versão obtida do JAR: " + textVersion);
			// Walks left over digits from the character before the first dot and stops at index 0.
			// For example, "1.2.3" starts at index 0, so the whole string is kept. With no
			// manifest version or no dot, an exception is logged and version stays null.
			int index = textVersion.indexOf(".");				
			index--;
			while (Character.isDigit(textVersion.charAt(index)) && (index>0)) index--;
			version = textVersion.substring(index);
		} catch (Exception e) {
			Logger.error(e);
		}		
		
		OperatingSystemInfo osInfo = OperatingSystemInfo.getInstance();
		String arquitetura = osInfo.is64Bit() ? "64-bit" : "32-bit";
		operatingSystem = osInfo.getName() + " " + arquitetura;
		javaVM = System.getProperty("java.vm.name");
		javaVersion = System.getProperty("java.runtime.version");
		trt3SignerDir = osInfo.getRootTrt3SignerDir().getAbsolutePath();
	}
	
	
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getOperatingSystem() {
		return operatingSystem;
	}
	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}
	public String getJavaVM() {
		return javaVM;
	}
	public void setJavaVM(String javaVM) {
		this.javaVM = javaVM;
	}
	public String getJavaVersion() {
		return javaVersion;
	}
	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}
	public String getTrt3SignerDir() {
		return trt3SignerDir;
	}
	public void setTrt3SignerDir(String trt3SignerDir) {
		this.trt3SignerDir = trt3SignerDir;
	}

}
