/*
 * Gives the generic native message response a fixed FilesInfo payload type and adds nothing else.
 */
package br.jus.trt3.nativemessaging.messages.response;

import br.jus.trt3.nativemessaging.messages.FilesInfo;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;

public class ListFilesResponse extends NativeMessageResponse<FilesInfo> {
}
