/*
 * Handles the shutdown action by tearing the process down. It releases the instance held by
 * InstanceManager, closes the database connection, stops the application and exits the JVM with
 * status 0. Because System.exit ends the process, no response reaches the caller, and the request
 * field is never read.
 */
package br.jus.trt3.service;

import br.jus.trt3.NativeMessageApp;
import br.jus.trt3.instancemanager.DBConnectionFactory;
import br.jus.trt3.instancemanager.InstanceManager;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;

import org.tinylog.Logger;

public class ShutdownMessageService extends AbstractMessageService {

	private NativeMessageRequest request;

	public ShutdownMessageService(NativeMessageRequest request) {
		this.request = request;
	}
	
    public ShutdownMessageService() {
	}

	@Override
	public NativeMessageResponse processar() {
    	
    	Logger.info("Shutdown now...");
    	
    	Logger.info("Liberando instância");
    	InstanceManager.releaseInstance();
    	// Fechar a conexão grava no arquivo do H2 o que ainda não foi gravado (DB_CLOSE_ON_EXIT=FALSE)
    	DBConnectionFactory.closeConnection();
    	Logger.info("Instância liberada");
    	
    	Logger.info("Parando Aplicação");
    	NativeMessageApp.stopApp();
    	Logger.info("Aplicação parada");
    	
    	// Runs last, so every cleanup step above has finished before the JVM ends; the return
    	// below only satisfies the signature.
    	System.exit(0);
    	return null;
	}

	@Override
	public String getSupportedAction() {
		return "shutdown";
	}

}
