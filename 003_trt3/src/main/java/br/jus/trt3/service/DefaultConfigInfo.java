/*
 * Holds the configuration sent to the extension: latest versions, download and cache locations,
 * user manual, compatible versions, an update timestamp and whether it came from a server.
 * getHardcodeInstance fills it from built-in values plus VersaoCompativel and VersionUtil, and
 * marks it as not obtained from a server. Gson turns it into JSON through its fields, as main
 * shows.
 */
package br.jus.trt3.service;

import br.jus.trt3.util.version.VersaoCompativel;
import br.jus.trt3.util.version.VersionUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DefaultConfigInfo {

	/**
	 * Strings default to empty rather than null, so an instance that was never filled still
	 * serializes every field.
	 */
	private String lastExtensionVersion = "";
	private String lastNativeVersion = "";

	private String installerURL = "";
	private String xpiURL = "";
	private String crxURL = "";
	private String cacheURL = "";

	private String userManual = "";

	/**
	 * Read from the system clock when the object is built, so each instance carries its creation
	 * time in epoch milliseconds until a setter overwrites it.
	 */
	private Long timeInMillisAtualizacao = Calendar.getInstance().getTimeInMillis();

	/**
	 * False for locally built instances; getHardcodeInstance also sets it to false explicitly.
	 */
	private boolean obtidoDoServer = false;

	/**
	 * Starts as an empty list, so readers get null only if a setter stored null.
	 */
	private List<VersaoCompativel> versoesCompativeis = new ArrayList<VersaoCompativel>();

	/**
	 * Each call builds a new instance. Only the version fields and the compatible-version list are
	 * computed at call time; the rest are constants.
	 */
	public static DefaultConfigInfo getHardcodeInstance(){
		DefaultConfigInfo config = new DefaultConfigInfo();
		config.setInstallerURL("https://updates.example/signer/installer/SignerInstaller.jar");
		config.setXpiURL("https://updates.example/signer/firefox/assinador_digital-latest.xpi");
		config.setCrxURL("https://chrome.google.com/webstore/detail/assinador-digital-trtmg/okdfkkmbgpfkfglclloenjnmoimdkjpk");
		config.setCacheURL("https://signer-cache.example:8443/CacheAssinaturaDigital");
		config.setUserManual("http://updates.example/signer/manual_usuario/Manual_Usuario_Assinador_Digital.html");
		config.setVersoesCompativeis(VersaoCompativel.getVersoesCompativeis());
		String nativeVersion = VersionUtil.getNativeVersion();
		config.setLastNativeVersion(nativeVersion);
		//Ao se criar esta instância pelo aplicativo nativo, a versão do nativo e da extensão são sempre as mesmas
		config.setLastExtensionVersion(nativeVersion);
		config.setObtidoDoServer(false);
		return config;
	}

	public String getLastExtensionVersion() {
		return lastExtensionVersion;
	}

	public void setLastExtensionVersion(String lastExtensionVersion) {
		this.lastExtensionVersion = lastExtensionVersion;
	}

	public String getLastNativeVersion() {
		return lastNativeVersion;
	}

	public void setLastNativeVersion(String lastNativeVersion) {
		this.lastNativeVersion = lastNativeVersion;
	}

	public String getInstallerURL() {
		return installerURL;
	}

	public void setInstallerURL(String installerURL) {
		this.installerURL = installerURL;
	}

	public String getXpiURL() {
		return xpiURL;
	}

	public void setXpiURL(String xpiURL) {
		this.xpiURL = xpiURL;
	}

	public String getCrxURL() {
		return crxURL;
	}

	public void setCrxURL(String crxURL) {
		this.crxURL = crxURL;
	}

	public String getCacheURL() {
		return cacheURL;
	}

	public void setCacheURL(String cacheURL) {
		this.cacheURL = cacheURL;
	}

	public String getUserManual() {
		return userManual;
	}

	public void setUserManual(String userManual) {
		this.userManual = userManual;
	}

	public List<VersaoCompativel> getVersoesCompativeis() {
		return versoesCompativeis;
	}

	/**
	 * Stores the given list itself, so later changes made by the caller show through
	 * getVersoesCompativeis.
	 */
	public void setVersoesCompativeis(List<VersaoCompativel> versoesCompativeis) {
		this.versoesCompativeis = versoesCompativeis;
	}

	public Long getTimeInMillisAtualizacao() {
		return timeInMillisAtualizacao;
	}

	public void setTimeInMillisAtualizacao(Long timeInMillisAtualizacao) {
		this.timeInMillisAtualizacao = timeInMillisAtualizacao;
	}

	public boolean isObtidoDoServer() {
		return obtidoDoServer;
	}

	public void setObtidoDoServer(boolean obtidoDoServer) {
		this.obtidoDoServer = obtidoDoServer;
	}

	/**
	 * Prints the built-in configuration as JSON to standard output.
	 */
	public static void main(String[] args) {
		Gson gson = new GsonBuilder().create();
		String mensagemResultado = gson.toJson(getHardcodeInstance());
		System.out.println(mensagemResultado);
	}
}
