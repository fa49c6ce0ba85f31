package br.jus.trt3.installer.diagnostics;

import br.jus.trt3.util.os.OperatingSystemInfo;

import java.io.Serializable;

import org.tinylog.Logger;

/**
 * 
 * Classe para diagnosticar o sistema e obter informações para criar o ambiente
 * de diagnóstico e para manutenção.
 *
 */
public class SystemInfo implements Serializable {

	/**
	 * Generated serial UID.
	 */
	private static final long serialVersionUID = 1L;
	private String version;
	private String operatingSystem;
	private String javaVM;
	private String javaVersion;
	private String trt3SignerDir;

	public SystemInfo() {
		try {
			// The version comes from the JAR manifest; if it is missing, indexOf throws and
			// version stays null.
			String textVersion = getClass().getPackage().getImplementationVersion();

			Logger.info("Versão obtida do JAR: " + textVersion);
			// Walks back from the first dot over the digits before it and keeps from the first of
			// them. "1.2.3" keeps "1.2.3"; "build 12.3" keeps "12.3". With no dot, the whole text
			// is kept.
			int index = textVersion.indexOf(".");
			index--;
			while (index > 0 && Character.isDigit(textVersion.charAt(index - 1))) {
				index--;
			}
			this.version = textVersion.substring(Math.max(index, 0));
		} catch (Exception e) {
			Logger.error(e);
		}

		// Every field below is filled even when reading the version fails.
		OperatingSystemInfo osInfo = OperatingSystemInfo.getInstance();
		String arquitetura = (osInfo.is64Bit()) ? "64-bit" : "32-bit";
		this.operatingSystem = osInfo.getName() + " " + arquitetura;
		this.javaVM = System.getProperty("java.vm.name");
		this.javaVersion = System.getProperty("java.runtime.version");

		this.trt3SignerDir = osInfo.getRootTrt3SignerDir().getAbsolutePath();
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
