/*
 * Gives the generic native message response a fixed ConfigurationInfo payload type and adds no
 * members of its own.
 */
package br.jus.trt3.nativemessaging.messages.response;

import br.jus.trt3.nativemessaging.configuration.ConfigurationInfo;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;

public class ConfigurationResponse extends NativeMessageResponse<ConfigurationInfo> {
}
