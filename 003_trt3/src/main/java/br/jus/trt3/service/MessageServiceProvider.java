/*
 * Routes each request to a service by its action. registerService stores one prototype per action
 * in a static map. instantiateService looks up that prototype and builds a fresh instance of its
 * class through reflection, passing the request to the constructor. Any failure in lookup or
 * construction is logged and yields null.
 */
package br.jus.trt3.service;

import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.tinylog.Logger;

public class MessageServiceProvider {
	
	/**
	 * Created on the first getInstance call. The map is static, so every caller shares the same
	 * registrations.
	 */
	protected static MessageServiceProvider INSTANCE = null;
	
	protected static Map<String, MessageService> servicos = new HashMap<String, MessageService>();
	
	private MessageServiceProvider(){
	}
	
	public static MessageServiceProvider getInstance(){
		if(INSTANCE == null){
			INSTANCE = new MessageServiceProvider();
		}
		return INSTANCE;
	}

	/**
	 * Keys the map by getSupportedAction, so a second service with the same action replaces the
	 * first. Returns false only for a null service.
	 */
	public boolean registerService(MessageService service){
		if(service != null){
			servicos.put(service.getSupportedAction(), service);
			Logger.info("Novo serviço registrado "+service.getClass().getName());
			return true;
		}
		return false;
	}
	
	public MessageService instantiateService(NativeMessageRequest request){
		Logger.debug("instantiateService");
		if(request == null){
			Logger.info("Request é nulo. Não é possível buscar o serviço sem identificar sua action.");
			return null;
		}
		
		String action = request.getAction();
		MessageService service = servicos.get(action);
		
		if(service == null){
			Logger.info("Action "+action+" não identificada. Não é possível buscar o serviço sem identificar sua action.");
			return null;
		}
		
		Constructor<? extends MessageService> construtor;
		
		try {
			Logger.debug("Obter construtor do serviço");
			// getConstructor matches parameter types exactly, so the service class needs a public
			// constructor whose parameter is the request's runtime class. For example, a
			// DefaultConfigRequest does not match a constructor taking NativeMessageRequest; this
			// raises NoSuchMethodException and the method returns null.
			construtor = service.getClass().getConstructor(request.getClass());
			try {
				Logger.debug("Criar instãncia do serviço");
				// Returns a new service for each request; the registered prototype itself is never
				// processed here.
				return construtor.newInstance(request);
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				Logger.error(e, "Erro");
				return null;
			}
		} catch (NoSuchMethodException | SecurityException e) {
			Logger.error(e, "Erro");
			return null;
		}
		
	}
}
