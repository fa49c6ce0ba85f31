package br.jus.trt3;

import br.jus.trt3.instancemanager.InstanceManager;
import br.jus.trt3.instancemanager.model.NotifyInstanceType;
import br.jus.trt3.instancemanager.notify.NotificationsManager;
import br.jus.trt3.service.EchoMessageService;
import br.jus.trt3.service.MessageServiceProvider;
import br.jus.trt3.service.NativeMessageService;
import br.jus.trt3.service.ShutdownMessageService;
import br.jus.trt3.service.UpdateMessageService;
import br.jus.trt3.service.VersionMessageService;

import java.io.IOException;

import org.tinylog.Logger;

/**
 * Classe de inicializacao da nativa
 * 
 *
 */
public class Main {

	/**
	 * Funcao principal de inicializacao da nativa de java
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {

		// Called only for its side effect; the returned object is not kept.
		InstanceManager.getInstance();
		NotificationsManager notificationsManager = NotificationsManager.getInstance();

		// Enviar um sinal para todas as outras instancias verem que ha uma instancia mais nova
		notificationsManager.sendNotificationToAllOtherInstances(NotifyInstanceType.UPDATE_NEEDED, "");

		// Registra servicos
		MessageServiceProvider provider = MessageServiceProvider.getInstance();

		// A failure in any registration is logged and startup still continues. Services listed
		// after the failing one stay unregistered.
		try {

			provider.registerService(new EchoMessageService());
			provider.registerService(new VersionMessageService());
			provider.registerService(new ShutdownMessageService());
			provider.registerService(new NativeMessageService());
			provider.registerService(new UpdateMessageService());

		} catch (Throwable t) {
			Logger.error(t, "Erro");
		}

		NativeMessageApp main = NativeMessageApp.getInstance();

		Logger.info("Iniciando app...");

		// Runs only after the registration block, so every service that registered is in place
		// before the app starts.
		main.start();

		Logger.info("App iniciada");

	}

}
