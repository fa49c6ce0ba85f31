/*
 * Binds the generic native message request to a ConfigurationInfo payload, adding nothing.
 */
package br.jus.trt3.nativemessaging.messages.requests;

import br.jus.trt3.nativemessaging.configuration.ConfigurationInfo;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;

public class ConfigurationRequest extends NativeMessageRequest<ConfigurationInfo> {
    
}
