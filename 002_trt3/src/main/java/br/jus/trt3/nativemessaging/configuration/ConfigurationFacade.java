package br.jus.trt3.nativemessaging.configuration;

import br.jus.trt3.NativeMessageApp;
import br.jus.trt3.instancemanager.model.NotifyInstance;
import br.jus.trt3.instancemanager.model.NotifyInstanceType;
import br.jus.trt3.instancemanager.notify.NotificationListener;
import br.jus.trt3.instancemanager.notify.NotificationsManager;
import br.jus.trt3.nativemessaging.configuration.ConfigurationInfo.PinType;
import br.jus.trt3.nativemessaging.configuration.ConfigurationInfo.ProviderType;
import br.jus.trt3.nativemessaging.configuration.ConfigurationInfo.ProxyConfigurationType;
import br.jus.trt3.nativemessaging.configuration.util.PKCS11ConfigUtils;
import br.jus.trt3.nativemessaging.messages.NativeOriginatedMessage;
import br.jus.trt3.nativemessaging.messages.NativeOriginatedMessage.OriginatedNativeType;
import br.jus.trt3.nativemessaging.messages.NativeOriginatedMessageResponse;
import br.jus.trt3.util.os.OperatingSystemInfo;
import br.jus.trt3.util.os.OperatingSystemInfo.OperatingSystemType;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;

import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang.StringUtils;
import org.tinylog.Logger;

/**
 * Singleton que gerencia as configurações da solução de assinatura digital específicas desta máquina/usuário
 * 
 * As configurações são gerenciadas localmente e as demais instâncias da aplicação nativa são notificadas
 * sempre que uma configuração for alterada.
 * 
 *
 */
public class ConfigurationFacade extends Observable{
	
	private static final String CONFIG_LAST_UPDATE = "last.update";
	
	private static final String CONFIG_PROXY_CONFIG_PASSWORD = "proxy.config.password";
	private static final String CONFIG_PROXY_CONFIG_USER = "proxy.config.user";
	private static final String CONFIG_PROXY_CONFIG_PORT = "proxy.config.port";
	private static final String CONFIG_PROXY_CONFIG_HOST = "proxy.config.host";
	private static final String CONFIG_PROXY_CONFIG_TYPE = "proxy.config.type";
	private static final String CONFIG_NUVEM_PSC_CPF="nuvem.psc.cpf";
	private static final String CONFIG_NUVEM_PSC_ALIAS="nuvem.psc.alias";
	private static final String CONFIG_PKCS11_USER_DRIVER_PREFIX="pkcs11.user.driver";
	private static final String CONFIG_PKCS11_USER_DRIVER_SIZE="pkcs11.user.driver.size";
	private static final String CONFIG_PCKS12_ACTIVE="pcks12.active";
	private static final String CONFIG_PCKS12_LOCALFILEPATH="pcks12.localfilepath";
	private static final String CONFIG_PIN_TYPE_CHOOSEN="pin.type.choosen";
	private static final String CONFIG_PROVIDER="provider";
	private static final String CONFIG_OLD_PROVIDER="old.provider";
	
	
	/**
	 * Local do arquivo de configurações desta aplicação
	 */
	private static final String CONFIG_PROPERTIES = OperatingSystemInfo.getInstance().getNativeTrt3SignerDir()+File.separator+"config.properties";
	private static final String CONFIG_LOG_LEVEL = "log.level";
	private static final String CONFIG_CONFIG_JSON_URL = "config.json.url";

	protected static ConfigurationFacade INSTANCE = null;
	
	
	protected org.apache.commons.configuration2.Configuration config = null;

	/**
	 * Recarrega as configurações quando outra instância as altera e avisa a extensão
	 */
	protected NotificationListener configNotificationListener = new NotificationListener() {
		
		@Override
		public void notify(NotifyInstance notifyInstance) {
			Logger.debug("Processando notificação de alteração de configuração por outra instância...");
			ConfigurationFacade.this.loadPropertiesConfiguration();				
			Logger.debug("Configuração recarregada...");
			ConfigurationFacade.this.setChanged();
			ConfigurationFacade.this.notifyObservers();
			Logger.debug("Observadores notificados.");
			
			Logger.debug("Enviando mensagem para a extensão");
			NativeOriginatedMessage message = new NativeOriginatedMessage();
			message.setType(OriginatedNativeType.CONFIG_CHANGED_ANOTHER_INSTANCE); 
			message.setMessageString("Configurações foram atualizadas na aplicação nativa decorrente de alteração em outra instância");
			NativeOriginatedMessageResponse response = new NativeOriginatedMessageResponse(message);
			
			boolean sendMessageToExtension = NativeMessageApp.getInstance().sendMessageToExtension(response.getGenericResponse());
			if (sendMessageToExtension) {
				Logger.debug("Mensagem para a extensão enviada");
			}else {
				Logger.debug("Não foi possíve enviar mensagem para a extensão.");
				
			}
		}
	};
	
	
	/**
	 * Carrega o arquivo de propriedades, criando-o se não existir
	 */
	private void loadPropertiesConfiguration() {
		Parameters params = new Parameters();
		// Read data from this file
		File propertiesFile = new File(CONFIG_PROPERTIES);
		if (!propertiesFile.exists()) {
			try {
				boolean result = propertiesFile.createNewFile();
				if (!result) {
					Logger.error("Não foi possível criar o arquivo em {}", propertiesFile.getAbsolutePath());
				}
			} catch (IOException e) {
				Logger.error(e, "Error");
			}
		}
		FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class).configure(params.fileBased().setFile(propertiesFile));
		builder.setAutoSave(true);
		try {
			config = builder.getConfiguration();
			Logger.debug("config do ConfigurationFacade loadPropertiesConfiguration"+config);
		} catch (ConfigurationException cex) {
			Logger.error(cex,"Error loadPropertiesConfiguration");
		}
	}
	
	
	private ConfigurationFacade(){
		loadPropertiesConfiguration();
		try {
			NotificationsManager.getInstance().addListener(NotifyInstanceType.CONFIGURATION_CHANGED, configNotificationListener);
		}catch(Exception e){
			Logger.error(e, "Erro ao configurar Notification Listener para ouvir alterações nas configurações.");
		}
	}
	

	/**
	 * Obtem a instância da fachada de configurações
	 * @return
	 */
	public static ConfigurationFacade getInstance() {
		if(INSTANCE==null) {
			INSTANCE = new ConfigurationFacade();
		}
		return INSTANCE;
	}
	

	/**
	 * Obtem a configuração padrão
	 * @return
	 */
	public ConfigurationInfo getDefaultConfiguration() {
		//Configuração base
		ConfigurationInfo configInfo = new ConfigurationInfo();
		configInfo.setPinTypeChoosen(PinType.ALWAYS);
		configInfo.setPKCS12LocalFilePath(null);
		configInfo.setPKCS12Active(false);
		
		//Definindo provedor padrão conforme sistema operacional
		OperatingSystemType osType = OperatingSystemInfo.getInstance().getOsType();
		if(osType.equals(OperatingSystemType.WINDOWS)){
			configInfo.setProvider(ProviderType.MSCAPI);
			configInfo.setOldProvider(ProviderType.MSCAPI);
		}else{
			configInfo.setProvider(ProviderType.PKCS11);
			configInfo.setOldProvider(ProviderType.PKCS11);
		}
		
		List<DriverPkcs11Info> systemDriversPkcs11 = PKCS11ConfigUtils.getSystemDriversPkcs11();
		for(DriverPkcs11Info driverPkcs11Info: systemDriversPkcs11) {
			configInfo.getSystemPKCS11DriversList().add(driverPkcs11Info);
		}
		
		//Sem nenhum certificado vinculado
		configInfo.setCertificadoNuvemPrestadorServicoConfianca(null);
		configInfo.setCertificadoNuvemCpf(null);
		
		//Usa configurações do sistema
		configInfo.setProxyConfigType(ProxyConfigurationType.SYSTEM);
		configInfo.setProxyHost(null);
		configInfo.setProxyPort(-1);
		configInfo.setProxyUser(null);
		configInfo.setProxyPassword(null);
		configInfo.setConfigJsonUrl("https://updates.example/signer/config.json");
		return configInfo;
	}

	/**
	 * Obtem a configuração atual
	 * 
	 * Caso não seja possível obter a configuração do repositório local, uma configuração padrão deve ser obtida
	 * @return
	 */
	public ConfigurationInfo getConfiguration() {
		ConfigurationInfo configInfo = getDefaultConfiguration();
		//Obtem todas as informações detalhadas de get configuração
		//Obtem a data da ultima atualização
		String lastUpdate = config.getString(CONFIG_LAST_UPDATE);
		if(lastUpdate != null){
			config.setProperty(CONFIG_LAST_UPDATE,DateFormat.getInstance().format(Calendar.getInstance().getTime()));
			try{
				//Obtem tipo de pin
				configInfo.setPinTypeChoosen(PinType.valueOf(config.getString(CONFIG_PIN_TYPE_CHOOSEN)));
			}catch(Throwable e){
				//Fica com o valor padrão atualizado no início
				Logger.error("Não foi possível obter o tipo de PIN",e);
			}
			try{
				//Obtem tipo de provedor atual
				configInfo.setProvider(ProviderType.valueOf(config.getString(CONFIG_PROVIDER)));
			}catch(Throwable e){
				//Fica com o valor padrão atualizado no início
				Logger.error("Não foi possível obter o tipo de Provedor",e);
			}
			try{
				//Obtem tipo de provedor antigo
				configInfo.setOldProvider(ProviderType.valueOf(config.getString(CONFIG_OLD_PROVIDER)));
			}catch(Throwable e){
				//Fica com o valor padrão atualizado no início
				Logger.error("Não foi possível obter o tipo de Provedor antigo",e);
			}
			try{
				//Obtem local do PKCS12 para assinar
				configInfo.setPKCS12LocalFilePath(config.getString(CONFIG_PCKS12_LOCALFILEPATH));
			}catch(Throwable e){
				//Fica com o valor padrão atualizado no início
				Logger.error("Não foi possível obter o local do PKCS12",e);
			}
			try{
				//Obtem se PKCS12 local está ativo para ser usado na assinatura
				configInfo.setPKCS12Active(config.getBoolean(CONFIG_PCKS12_ACTIVE));
			}catch(Throwable e){
				//Fica com o valor padrão atualizado no início
				Logger.error("Não foi possível obter PKCS12 is Active",e);
			}
			try{
				//Obtem a lista de drivers PKCS11 do usuário
				int size = config.getInt(CONFIG_PKCS11_USER_DRIVER_SIZE);
				for(int i=0; i<size; i++) {
					DriverPkcs11Info driver = new DriverPkcs11Info();
					driver.setPath(config.getString(CONFIG_PKCS11_USER_DRIVER_PREFIX+"."+(i+1)));
					File file = new File(driver.getPath());
					if (file.exists()) {
						driver.setPresent(true);
					}
					
					driver.setSystem(false);
					configInfo.getUserPKCS11DriversList().add(driver);
				}
				
			}catch(Throwable e){
				//Fica com o valor padrão atualizado no início
				Logger.error("Não foi possível obter lista de PKCS11",e);
			}
			//Obtem dados de proxy de conexão
			try{
				configInfo.setProxyConfigType(ProxyConfigurationType.valueOf(config.getString(CONFIG_PROXY_CONFIG_TYPE)));
				configInfo.setProxyHost(config.getString(CONFIG_PROXY_CONFIG_HOST));
				configInfo.setProxyPort(config.getInt(CONFIG_PROXY_CONFIG_PORT));
				configInfo.setProxyUser(config.getString(CONFIG_PROXY_CONFIG_USER));
				configInfo.setProxyPassword(config.getString(CONFIG_PROXY_CONFIG_PASSWORD));	
			}catch(Throwable e){
				//Fica com o valor padrão atualizado no início
				Logger.error("Não foi possível obter os dados de proxy",e);
			}
			//Obtem url do config.json
			try{
				String configJsonUrl = config.getString(CONFIG_CONFIG_JSON_URL);
				//Caso exista o valor (não é nulo) ele substitui o que estava antes
				if(configJsonUrl!=null && configJsonUrl.length()>0) {
					configInfo.setConfigJsonUrl(config.getString(CONFIG_CONFIG_JSON_URL));
				}
			}catch(Throwable e){
				//Fica com o valor padrão atualizado no início
				Logger.error("Não foi possível obter a URL do config.json",e);
			}
		}//Somente se encontrar a data de ultima modificação é que considera a configuração válida.
		return configInfo;
	}
	
	/**
	 * Valida um objeto configuração, se possível, para verificar se pode ser persistido como está
	 * 
	 * @param configInfo
	 * @return
	 * @throws ConfigValidationException 
	 */
	private boolean validate(ConfigurationInfo configInfo) throws ConfigValidationException {
		//Se a cópia do certificado A1 estiver habilitada, mas não houver um local informado, esta informação é obrigatória.
		if(configInfo.isPKCS12Active()) {
			if(StringUtils.isEmpty(configInfo.getPKCS12LocalFilePath())) {
				throw new ConfigValidationException("É necessário informar um caminho de arquivo A1 (PKCS12) para ativar seu uso.");
			}
		}
		//Se está configurando o provedor como MSCAPI, é necessário que esteja no windows
		if(ProviderType.MSCAPI.equals(configInfo.getProvider())) {
			OperatingSystemType osType = OperatingSystemInfo.getInstance().getOsType();
			if(!osType.equals(OperatingSystemType.WINDOWS)) {
				throw new ConfigValidationException("O provedor MSCAPI só está disponível no sistema operacional Windows.");
			}
		}
		
		return true;
	}

	/**
	 * Atualiza as configurações da aplicação com um objeto de configurações
	 * 
	 * @param configInfo
	 * @return
	 * @throws ConfigValidationException 
	 */
	public boolean setConfiguration(ConfigurationInfo configInfo) throws ConfigValidationException {
		//Valida o objeto configInfo antes de atualizar
		this.validate(configInfo);
		//Atualiza o objeto properties subjacente
		config.setProperty(CONFIG_LAST_UPDATE, DateFormat.getInstance().format(Calendar.getInstance().getTime()));
		
				
		config.setProperty(CONFIG_PIN_TYPE_CHOOSEN, configInfo.getPinTypeChoosen().name());

		config.setProperty(CONFIG_PCKS12_LOCALFILEPATH, configInfo.getPKCS12LocalFilePath());
		config.setProperty(CONFIG_PCKS12_ACTIVE, configInfo.isPKCS12Active());
		//Define que o provedor para assinar com A1, caso esteja ativado
		if(configInfo.isPKCS12Active()) {
			config.setProperty(CONFIG_PROVIDER, ProviderType.A1_PKCS12);
		}else {
			//Sem provedor informado, usa o provedor antigo da configuração atual
			if(configInfo.getProvider()==null && !ProviderType.A1_PKCS12.equals(configInfo.getProvider())) {
				ConfigurationInfo defaultConfig = this.getConfiguration();
				config.setProperty(CONFIG_PROVIDER, defaultConfig.getOldProvider());
				config.setProperty(CONFIG_OLD_PROVIDER, defaultConfig.getOldProvider());
			}else {
				config.setProperty(CONFIG_PROVIDER, configInfo.getProvider().name());
				if(!ProviderType.A1_PKCS12.equals(configInfo.getProvider())) {
					config.setProperty(CONFIG_OLD_PROVIDER, configInfo.getProvider().name());
				}
			}
		}
		try {
			int size = config.getInt(CONFIG_PKCS11_USER_DRIVER_SIZE);
			for(int i=0; i<size; i++) {
				config.clearProperty(CONFIG_PKCS11_USER_DRIVER_PREFIX+"."+(i+1));
			}
			
		}catch(Throwable e){
			Logger.error("Não foi possível limpar a lista de PKCS11",e);
		}
		
		config.setProperty(CONFIG_PKCS11_USER_DRIVER_SIZE, configInfo.getUserPKCS11DriversList().size());
		int i=1;
		for(DriverPkcs11Info driver: configInfo.getUserPKCS11DriversList()) {
			config.setProperty(CONFIG_PKCS11_USER_DRIVER_PREFIX+"."+i, driver.getPath());
			i++;
		}
		
		config.setProperty(CONFIG_NUVEM_PSC_ALIAS, configInfo.getCertificadoNuvemPrestadorServicoConfianca());
		config.setProperty(CONFIG_NUVEM_PSC_CPF, configInfo.getCertificadoNuvemCpf());
		
		config.setProperty(CONFIG_PROXY_CONFIG_TYPE, configInfo.getProxyConfigType().name());
		
		config.setProperty(CONFIG_PROXY_CONFIG_HOST, configInfo.getProxyHost());
		config.setProperty(CONFIG_PROXY_CONFIG_PORT, configInfo.getProxyPort());
		config.setProperty(CONFIG_PROXY_CONFIG_USER, configInfo.getProxyUser());
		config.setProperty(CONFIG_PROXY_CONFIG_PASSWORD, configInfo.getProxyPassword());
		
		//Atualiza url do config.json
		config.setProperty(CONFIG_CONFIG_JSON_URL, configInfo.getConfigJsonUrl());
		
		//Notifica a instância atual
		this.setChanged();
		this.notifyObservers();
		
		//Notifica outras instâncias da aplicação
		Logger.debug("Notificando as outras instâncias da alteração da configuração... ");
		NotificationsManager.getInstance().sendNotificationToAllOtherInstances(NotifyInstanceType.CONFIGURATION_CHANGED, "");
		Logger.debug("Instâncias notificadas da alteração da configuração.");
		return true;
	}
	
}
