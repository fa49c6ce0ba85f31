package br.jus.trt3;

import br.jus.trt3.instancemanager.InstanceManager;
import br.jus.trt3.nativemessaging.configuration.DefaultConfigFacade;
import br.jus.trt3.service.CertificatesListMessageService;
import br.jus.trt3.service.DefaultConfigMessageService;
import br.jus.trt3.service.EchoMessageService;
import br.jus.trt3.service.GetConfigMessageService;
import br.jus.trt3.service.ListFilesMessageService;
import br.jus.trt3.service.MessageServiceProvider;
import br.jus.trt3.service.NativeMessageService;
import br.jus.trt3.service.ReadLogFileMessageService;
import br.jus.trt3.service.SetConfigMessageService;
import br.jus.trt3.service.ShutdownMessageService;
import br.jus.trt3.service.SignHashMessageService;
import br.jus.trt3.service.SignOfflineDocumentMessageService;
import br.jus.trt3.service.SignSessionMessageService;
import br.jus.trt3.service.StatusInfoMessageService;
import br.jus.trt3.service.ValidaPkcs11MessageService;
import br.jus.trt3.service.VersionMessageService;

import java.io.IOException;

import org.tinylog.Logger;

/**
 * Classe principal da aplicação nativa
 * 
 *
 */
public class Main {
	
	/**
	 * <p>
	 * Main Method
	 * </p>
	 * 
	 * 
	 * @param args porventura passados
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {

		//Obtem uma inscrancia unica da app nativa, de forma a evitar multiplas
		InstanceManager.getInstance();
		//Realiza o registro de todos os messageService
		//É importante registrar todos os services possíveis aqui
		MessageServiceProvider provider = MessageServiceProvider.getInstance();
		try {
			provider.registerService(new EchoMessageService());
			provider.registerService(new VersionMessageService());
			provider.registerService(new ShutdownMessageService());
			provider.registerService(new NativeMessageService());
			provider.registerService(new CertificatesListMessageService());
			provider.registerService(new SignHashMessageService());
			provider.registerService(new GetConfigMessageService());
			provider.registerService(new SetConfigMessageService());
			provider.registerService(new SignSessionMessageService());
			provider.registerService(new SignOfflineDocumentMessageService());
			provider.registerService(new ListFilesMessageService());
			provider.registerService(new ValidaPkcs11MessageService());
			provider.registerService(new ReadLogFileMessageService());
			provider.registerService(new StatusInfoMessageService());
			provider.registerService(new DefaultConfigMessageService());
			
			//Preenche as configurações iniciais
			DefaultConfigFacade.getInstance().getDefaultConfigInfo();
			
			
		}catch(Throwable e) {
			Logger.error(e,"Erro");
		}
		
		//Obtem a instância da aplicação
		NativeMessageApp main = NativeMessageApp.getInstance();
		//Inicia a aplicação, colocando-a em modo gerenciado
		Logger.info("Iniciando app nativa...");
		main.start();
		Logger.info("App nativa iniciada");		
	}
}
