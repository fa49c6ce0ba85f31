/*
 * Answers the "DEFAULTCONFIG" action by choosing which default configuration to return: the one
 * held natively by DefaultConfigFacade, or the one the extension sent in the request. A
 * configuration marked as obtained from the server is preferred, and the native one wins if both
 * are. Any exception becomes an error response with code "ERRO".
 */
package br.jus.trt3.service;

import br.jus.trt3.nativemessaging.configuration.DefaultConfigFacade;
import br.jus.trt3.nativemessaging.messages.NativeException;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;
import br.jus.trt3.nativemessaging.messages.requests.DefaultConfigRequest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.tinylog.Logger;

public class DefaultConfigMessageService extends AbstractMessageService {
    
	/**
	 * processar reads this field of its own, which is filled only by the one-argument constructor.
	 * The no-argument constructor leaves it null.
	 */
	private NativeMessageRequest request;
	
	public DefaultConfigMessageService(NativeMessageRequest request) {
		this.request = request;
	}
	
	public DefaultConfigMessageService()
	{
		
	}	

    @Override
    public NativeMessageResponse processar() {
        
    	NativeMessageResponse response = null;
        
        try
        {
        	DefaultConfigRequest configRequest = null;
        	// A request of another type is rebuilt from its original JSON as a DefaultConfigRequest.
        	if(request instanceof DefaultConfigRequest)
        	{
        		configRequest = (DefaultConfigRequest) request;
        		Logger.debug("Instância de DefaultConfigRequest ");
        	}else {
        		Logger.debug("Não é uma Instância de DefaultConfigRequest ");
        		Logger.debug("Original JSON " + request.getOriginalJson());
        		Gson gson = new GsonBuilder().create();
        		// Gson maps the original JSON text onto DefaultConfigRequest's fields, so the
        		// payload ends up typed as DefaultConfigInfo.
        		configRequest = gson.fromJson(request.getOriginalJson(), DefaultConfigRequest.class);
        	}
        		
        		
            DefaultConfigInfo infoNative = DefaultConfigFacade.getInstance().getDefaultConfigInfo();
            DefaultConfigInfo infoResult = null;
            DefaultConfigInfo infoExtension = configRequest.getRequest();

            // Precedence example: extension from server and native not from server gives the
            // extension. Both from server gives native. Neither gives native.
            if(infoExtension != null && infoExtension.isObtidoDoServer())
                infoResult = infoExtension;
            if(infoNative.isObtidoDoServer()){
                infoResult = infoNative;
            }
            if(infoResult == null)
            {
            	infoResult = infoNative;
            }
                
                
            
            response = new NativeMessageResponse<DefaultConfigInfo>(request.getId(), infoResult);
        }
        catch(Exception e)
        {    	
            // Any exception above, including a null parsed request reaching getRequest(), ends
            // here as a generic error with the literal code "ERRO".
            response = new NativeMessageResponse<Object>(request.getId(), new NativeException("Houve um erro ao Salvar as configurações. Tente novamente.", "ERRO", e));
        }
        return response;
    }
    
    @Override
    public String getSupportedAction() {
        return "DEFAULTCONFIG";
    }
}
