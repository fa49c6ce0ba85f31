/*
 * Checks each file path sent by the client against the default PKCS#11 keystore and returns one
 * FileInfo per path. Only the paths accepted as drivers are marked as PKCS11. Any failure,
 * including a payload that is not a list of strings, replaces all per-path results with a single
 * DRIVER_PKCS11_INVALIDO error.
 */
package br.jus.trt3.service;

import br.jus.trt3.assinatura.api.keystore.KeyStorePKCS11;
import br.jus.trt3.nativemessaging.configuration.util.PKCS11ConfigUtils;
import br.jus.trt3.nativemessaging.messages.FileContentType;
import br.jus.trt3.nativemessaging.messages.FileInfo;
import br.jus.trt3.nativemessaging.messages.NativeException;
import br.jus.trt3.nativemessaging.messages.NativeExceptionCodes;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;

import java.io.File;
import java.util.ArrayList;

import org.tinylog.Logger;

public class ValidaPkcs11MessageService extends AbstractMessageService {

    public ValidaPkcs11MessageService() {

    }
    
    public ValidaPkcs11MessageService(NativeMessageRequest request) {
        super(request);        
    }



    @SuppressWarnings("unchecked")
    public NativeMessageResponse<Object> processar() {
        
        try {
   
            // A null payload throws NullPointerException here, which the Throwable handler reports
            // as an invalid driver.
            Logger.debug(request.getRequest().getClass());
            Logger.debug(request.getRequest().toString());
            
            // The payload must be an ArrayList; a list with non-String elements fails later, when
            // the loop assigns an element to path.
            ArrayList<String> lista = (ArrayList<String>) request.getRequest();
            ArrayList<FileInfo> filesToMessage = new ArrayList<>();
            for (String path : lista) {
                // The default keystore is fetched again for each path.
                KeyStorePKCS11 keyStorePKCS11Default = PKCS11ConfigUtils.getInstance().getKeyStorePKCS11Default();
                boolean validarDriver = keyStorePKCS11Default.validarDriver(path);
                FileInfo fileInfo = new FileInfo(new File(path));
                // A rejected path is still added, with no type set, so the output keeps the
                // input's order and count. For example, two paths with one valid give two
                // FileInfo, and only one is typed PKCS11.
                if (validarDriver) {
                    fileInfo.setType(FileContentType.PKCS11);
                }
                filesToMessage.add(fileInfo);
            }
            return new NativeMessageResponse<>(request.getId(), filesToMessage);

        } catch (Throwable t) {
            Logger.debug(t);
            return new NativeMessageResponse<>(request.getId(),
                    new NativeException("Driver não é PKCS11 válido", NativeExceptionCodes.DRIVER_PKCS11_INVALIDO, t));
        }
    }


    @Override
    public String getSupportedAction() {
        // Action key this service answers to.
        return "VALIDAPKCS11";
    }

}
