/*
 * Binds the generic native message request to a FilesInfo payload.
 */
package br.jus.trt3.nativemessaging.messages.requests;

import br.jus.trt3.nativemessaging.messages.FilesInfo;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;

public class ListFilesRequest extends NativeMessageRequest<FilesInfo> {

}
