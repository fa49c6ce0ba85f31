/*
 * A request whose typed payload is a DefaultConfigInfo; it adds no members.
 */
package br.jus.trt3.nativemessaging.messages.requests;

import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.service.DefaultConfigInfo;

public class DefaultConfigRequest extends NativeMessageRequest<DefaultConfigInfo> {

}
