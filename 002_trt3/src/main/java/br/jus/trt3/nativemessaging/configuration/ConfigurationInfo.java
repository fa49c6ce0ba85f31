package br.jus.trt3.nativemessaging.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Objeto que armazena as informações de configurações específicas do usuário, computador e aplicação nativa
 * 
 *
 */
public class ConfigurationInfo {

	protected PinType pinTypeChoosen;

	protected String PKCS12LocalFilePath;

	protected boolean PKCS12Active;

	public static enum PinType {
		ALWAYS, CONFIRM_ONLY;
	}

	public static enum ProviderType {
		MSCAPI, PKCS11, A1_PKCS12;
	}

	public static enum ProxyConfigurationType{
		SYSTEM, BROWSER, PERSONAL;
	}

	/**
	 * Lista dos drivers de PKCS11 "de usuário"
	 */
	protected List<DriverPkcs11Info> userPKCS11DriversList = new ArrayList<DriverPkcs11Info>();
	
	/**
	 * Lista dos drivers de PKCS11 "padrão" do sistema
	 */
	protected List<DriverPkcs11Info> systemPKCS11DriversList = new ArrayList<DriverPkcs11Info>();

	/**
	 * Tipo do provedor de assinatura sendo usado
	 */
	protected ProviderType provider;

	/**
	 * Tipo do provedor de assinatura sendo usado (desconsiderando o A1/PKCS12, 
	 * que é temporário)
	 */
	private ProviderType oldProvider;

	/**
	 * Alias do certificado (armazenado na nuvem) do prestador de serviço de confiança 
	 */
	protected String certificadoNuvemPrestadorServicoConfianca;
	
	/**
	 * Alias do certificado (armazenado na nuvem) do titular do certificado
	 */
	protected String certificadoNuvemCpf;

	/**
	 * Tipo de configuração de proxy a ser utilizado
	 */
	protected ProxyConfigurationType proxyConfigType;

	/**
	 * Host de conexão à internet caso o proxyConfigType seja do tipo PERSONAL
	 */
	protected String proxyHost;

	/**
	 * Porta de conexão à internet caso o proxyConfigType seja do tipo PERSONAL
	 */
	protected int proxyPort;

	/**
	 * Usuario do proxy de conexão à internet caso o proxyConfigType seja do tipo PERSONAL
	 */
	protected String proxyUser;

	/**
	 * Senha do proxy de conexão à internet caso o proxyConfigType seja do tipo PERSONAL
	 */
	protected String proxyPassword;
	
	/**
	 * URL do JSON (expected: config.json) para obtenção de configurações da nativa
	 */
	protected String configJsonUrl;

	public ConfigurationInfo() {
		userPKCS11DriversList = new ArrayList<DriverPkcs11Info>();
		systemPKCS11DriversList = new ArrayList<DriverPkcs11Info>();
		proxyPort=-1;
	}

	/**
	 * @return the pinTypeChoosen
	 */
	public PinType getPinTypeChoosen() {
		return pinTypeChoosen;
	}

	/**
	 * @param pinTypeChoosen the pinTypeChoosen to set
	 */
	public void setPinTypeChoosen(PinType pinTypeChoosen) {
		this.pinTypeChoosen = pinTypeChoosen;
	}

	/**
	 * @return the pKCS12LocalFilePath
	 */
	public String getPKCS12LocalFilePath() {
		return PKCS12LocalFilePath;
	}

	/**
	 * @param pKCS12LocalFilePath the pKCS12LocalFilePath to set
	 */
	public void setPKCS12LocalFilePath(String pKCS12LocalFilePath) {
		PKCS12LocalFilePath = pKCS12LocalFilePath;
	}

	/**
	 * @return the pKCS12Active
	 */
	public boolean isPKCS12Active() {
		return PKCS12Active;
	}

	/**
	 * @param pKCS12Active the pKCS12Active to set
	 */
	public void setPKCS12Active(boolean pKCS12Active) {
		PKCS12Active = pKCS12Active;
	}

	/**
	 * @return the provider
	 */
	public ProviderType getProvider() {
		return provider;
	}

	/**
	 * @param provider the provider to set
	 */
	public void setProvider(ProviderType provider) {
		this.provider = provider;
	}

	/**
	 * @return the certificadoNuvemPrestadorServicoConfianca
	 */
	public String getCertificadoNuvemPrestadorServicoConfianca() {
		return certificadoNuvemPrestadorServicoConfianca;
	}

	/**
	 * @param certificadoNuvemPrestadorServicoConfianca the certificadoNuvemPrestadorServicoConfianca to set
	 */
	public void setCertificadoNuvemPrestadorServicoConfianca(String certificadoNuvemPrestadorServicoConfianca) {
		this.certificadoNuvemPrestadorServicoConfianca = certificadoNuvemPrestadorServicoConfianca;
	}

	/**
	 * @return the certificadoNuvemCpf
	 */
	public String getCertificadoNuvemCpf() {
		return certificadoNuvemCpf;
	}

	/**
	 * @param certificadoNuvemCpf the certificadoNuvemCpf to set
	 */
	public void setCertificadoNuvemCpf(String certificadoNuvemCpf) {
		this.certificadoNuvemCpf = certificadoNuvemCpf;
	}

	/**
	 * @return the proxyConfigType
	 */
	public ProxyConfigurationType getProxyConfigType() {
		return proxyConfigType;
	}

	/**
	 * @param proxyConfigType the proxyConfigType to set
	 */
	public void setProxyConfigType(ProxyConfigurationType proxyConfigType) {
		this.proxyConfigType = proxyConfigType;
	}

	/**
	 * @return the proxyHost
	 */
	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * @param proxyHost the proxyHost to set
	 */
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * @return the proxyPort
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * @param proxyPort the proxyPort to set
	 */
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * @return the proxyUser
	 */
	public String getProxyUser() {
		return proxyUser;
	}

	/**
	 * @param proxyUser the proxyUser to set
	 */
	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}

	/**
	 * @return the proxyPassword
	 */
	public String getProxyPassword() {
		return proxyPassword;
	}

	/**
	 * @param proxyPassword the proxyPassword to set
	 */
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	/**
	 * @return the userPKCS11DriversList
	 */
	public List<DriverPkcs11Info> getUserPKCS11DriversList() {
		return userPKCS11DriversList;
	}

	/**
	 * @return the systemPKCS11DriversList
	 */
	public List<DriverPkcs11Info> getSystemPKCS11DriversList() {
		return systemPKCS11DriversList;
	}
	
	/**
	 * @return the oldProvider
	 */
	public ProviderType getOldProvider() {
		return oldProvider;
	}

	/**
	 * @param oldProvider the oldProvider to set
	 */
	public void setOldProvider(ProviderType oldProvider) {
		this.oldProvider = oldProvider;
	}

	/**
	 * @return the configJsonUrl
	 */
	public String getConfigJsonUrl() {
		return configJsonUrl;
	}

	/**
	 * @param configJsonUrl the configJsonUrl to set
	 */
	public void setConfigJsonUrl(String configJsonUrl) {
		this.configJsonUrl = configJsonUrl;
	}

}
