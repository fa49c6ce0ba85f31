/*
 * Holds a lazily created single instance of the startup configuration. It starts from a hardcoded
 * DefaultConfigInfo. On the first getInstance it fetches JSON from the configJsonUrl read from
 * ConfigurationFacade, and replaces the hardcoded object when the answer is HTTP 200. As an
 * Observable it notifies observers after that fetch and after each setDefaultConfigInfo, so
 * listeners re-read getDefaultConfigInfo. ConfigurationFacade must be usable before the first
 * call.
 */
package br.jus.trt3.nativemessaging.configuration;

import br.jus.trt3.service.DefaultConfigInfo;
import br.jus.trt3.shodo.nativo.client.provider.GsonJerseyProvider;
import br.jus.trt3.util.version.VersaoCompativel;

import java.util.Observable;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.tinylog.Logger;

/**
 * Este Singleton mantém uma instância do DefaultConfigInfo
 * 
 */
public class DefaultConfigFacade extends Observable{
	
	protected static DefaultConfigFacade INSTANCE = null;
	
	/**
	 * Fallback for when the server does not answer 200; it stays until loadDefaultConfig or
	 * setDefaultConfigInfo replaces it.
	 */
	protected DefaultConfigInfo info = DefaultConfigInfo.getHardcodeInstance();
	
	/**
	 * A instância do DefaultconfigInfo é levantada a partir do webserver,
	 * durante a inicialização do DefaultConfigFacade.
	 * Este método possibilita que ela seja sobrescrita por qualquer outra instância de DefaultConfigInfo
	 */
	public boolean setDefaultConfigInfo(DefaultConfigInfo info) {
		this.info = info;
		// Observable only calls observers when its changed flag is set, so setChanged must come
		// before notifyObservers.
		setChanged();
		notifyObservers();
		return true;
	}
	
	
	/**
	 * Retorna a instância contendo  as configurações que são 
	 * necessárias para funcionamento inicial do aplicativo
	 */
	public DefaultConfigInfo getDefaultConfigInfo() {
		
		return info;
	}
	
	private void loadDefaultConfig() {
		
		ClientConfig config = new ClientConfig();
        config.register(GsonJerseyProvider.class);
        Client client = ClientBuilder.newClient(config);
        // Both limits are in milliseconds: at most 10 s to connect and 10 s waiting for data.
        client.property(ClientProperties.CONNECT_TIMEOUT, 10000);
        client.property(ClientProperties.READ_TIMEOUT, 10000);
        String configJsonUrl = ConfigurationFacade.getInstance().getConfiguration().getConfigJsonUrl();
        Logger.info("configJsonUrl " + configJsonUrl);
        WebTarget webTarget = client.target(configJsonUrl);
        WebTarget resourceTarget = webTarget.path("");
        Invocation.Builder invocationBuilder = resourceTarget.request(MediaType.APPLICATION_JSON);
        // Any other status leaves the hardcoded info in place. Exceptions from the request are not
        // caught here, so they leave the constructor and getInstance, and INSTANCE stays null for
        // a later retry.
        try (Response response = invocationBuilder.get()) {
        
            Logger.info("Response.Status "  + response.getStatus() );
            if (response.getStatus() == Response.Status.OK.getStatusCode()) {
            	Logger.debug("DefaultConfigInfo Status "  + response.getStatus() );
                DefaultConfigInfo resultado = response.readEntity(DefaultConfigInfo.class);
                Logger.debug("DefaultConfigInfo " + resultado); 
                info =  resultado;
                // Marks the object as coming from the server and hands its compatible-versions
                // list to VersaoCompativel.
                info.setObtidoDoServer(true);
                VersaoCompativel.setVersoesCompativeis(info.getVersoesCompativeis());
             } 
        } finally {
            client.close();
        }
        setChanged();
		notifyObservers();
	}
	
	private DefaultConfigFacade() {
		loadDefaultConfig();
	}
	
	public static DefaultConfigFacade getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DefaultConfigFacade();
		}
		return INSTANCE;
	}

	
	public static void main(String[] args) {
		DefaultConfigFacade instance = DefaultConfigFacade.getInstance();
		System.out.println(instance.getDefaultConfigInfo());
	}
}
