/*
 * Compares the extension's version with the native one and replies with the version the two sides
 * should use. If the versions are compatible, the reply is the extension's version; otherwise it
 * is the native version.
 */
package br.jus.trt3.service;

import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;
import br.jus.trt3.util.version.VersionUtil;

import org.tinylog.Logger;

public class VersionMessageService extends AbstractMessageService {

	private NativeMessageRequest request;

	public VersionMessageService(NativeMessageRequest request) {
		this.request = request;
	}
	
    public VersionMessageService() {
	}

	@Override
	public NativeMessageResponse processar() {
        
        // Fallback reply used when VersionUtil.getNativeVersion throws; the outer catch logs the
        // error and keeps this value.
        String nativeVersion = "0.0.2";
        try {
			nativeVersion = VersionUtil.getNativeVersion();
	        try {
	        	// The payload must be a String. Any other type throws ClassCastException, which is
	        	// caught below, and the reply falls back to the native version.
	        	String extensionVersion = (String) request.getRequest();
	        	Logger.info("Versão obtida da extensão: "+extensionVersion);
	            // Example: with extension 1.2.0 and native 1.3.0, the reply is 1.2.0 if
	            // isCompatibleVersion accepts the pair; otherwise the return at the end sends
	            // 1.3.0.
	            if (VersionUtil.isCompatibleVersion(extensionVersion, nativeVersion)) {
	                return new NativeMessageResponse(request.getId(), extensionVersion);
	            }
	        } catch (Exception e) {
	            Logger.error(e);
	        }
		} catch (Exception e) {
			Logger.error(e);
		}
        
        return new NativeMessageResponse(request.getId(), nativeVersion);
	}

	@Override
	public String getSupportedAction() {
		return "version";
	}

}
