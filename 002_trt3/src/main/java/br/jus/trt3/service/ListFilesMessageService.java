/*
 * Answers the "LISTFILES" action by showing a modal Swing open dialog in the user's home
 * directory. The dialog is filtered by the comma-separated extensions in the request and allows
 * one or many files as the request asks. Cancel or error returns a NENHUM_ARQUIVO_SELECIONADO
 * error. On approval, processaArquivosEscolhidos wraps each chosen File in a FileInfo, stores the
 * list in the filesInfo field and returns it as the payload.
 */
package br.jus.trt3.service;

import br.jus.trt3.nativemessaging.messages.FileInfo;
import br.jus.trt3.nativemessaging.messages.FilesInfo;
import br.jus.trt3.nativemessaging.messages.NativeException;
import br.jus.trt3.nativemessaging.messages.NativeExceptionCodes;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;
import br.jus.trt3.util.gui.SwingUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.tinylog.Logger;

/**
 * Processes request LISTFILES
 * 
 * @see AbstractMessageService
 * 
 */
public class ListFilesMessageService extends AbstractMessageService {

    /**
     * Shared state: each approved selection replaces the file list held here, and the getter and
     * setter expose this same object.
     */
    FilesInfo filesInfo = new FilesInfo();

    public ListFilesMessageService() {

    }

    public ListFilesMessageService(NativeMessageRequest request) {
        super(request);
    }


    @SuppressWarnings("unchecked")
    @Override
    public NativeMessageResponse<Object> processar() {
        Logger.debug("Exibir tela de arquivos...");

        final Map<String, String> map = (Map<String, String>) request.getRequest();

        Logger.debug("mapa da request: " + map.values());

        // Both keys must be present. A missing key makes map.get return null, and the toString
        // call then throws a NullPointerException that escapes processar.
        String listaExtensoesArquivos = map.get("listaExtensoesArquivos").toString();
        String multiSelectionEnabled = map.get("multiSelectionEnabled").toString();
        boolean isMultiSelectionEnabled = Boolean.parseBoolean(multiSelectionEnabled);

        Logger.debug("isMultiSelectionEnabled: " + isMultiSelectionEnabled);

        int returnVal = 0;

        JFrame frame = SwingUtil.createJFrame();

        JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));

        Logger.debug("listaExtensoesArquivos: " + listaExtensoesArquivos);
        if (listaExtensoesArquivos != null && !listaExtensoesArquivos.isEmpty()) {

            // The raw list serves as the filter description, and its comma-separated parts are the
            // extensions, so "pdf,p7s" accepts .pdf and .p7s files. Spaces are not trimmed.
            FileNameExtensionFilter filter =
                    new FileNameExtensionFilter(listaExtensoesArquivos, listaExtensoesArquivos.split(","));
            chooser.setFileFilter(filter);
        }



        // Aplica múltiplos ou único arquivo?
        // Se múltiplos o método getSelectedFiles() retorna a lista de arquivos
        chooser.setMultiSelectionEnabled(isMultiSelectionEnabled);


        Logger.info("JFrame criado. Chamando JFileChooser");
        // showOpenDialog blocks this thread until the user closes the dialog, and returns
        // APPROVE_OPTION, CANCEL_OPTION or ERROR_OPTION.
        returnVal = chooser.showOpenDialog(frame);


        // The temporary owner frame is disposed before the result is inspected, so it is released
        // on every path.
        frame.dispose();

        // Cancel and error are mapped here. Only approve goes on to read the selection.
        if (returnVal != JFileChooser.APPROVE_OPTION) {

            return new NativeMessageResponse<>(request.getId(),
                    new NativeException("Nenhum arquivo selecionado. Operação cancelada pelo usuário.",
                            NativeExceptionCodes.NENHUM_ARQUIVO_SELECIONADO));
        }

        return processaArquivosEscolhidos(isMultiSelectionEnabled, chooser);

    }

    /**
     * Collects the approved selection. Single mode reads getSelectedFile, and multi mode copies
     * every entry of getSelectedFiles. An empty result becomes an error rather than an empty
     * success.
     */
    private NativeMessageResponse<Object> processaArquivosEscolhidos(boolean isMultiSelectionEnabled,
            JFileChooser chooser) {

        Logger.debug("Arquivos escolhidos...");
        ArrayList<FileInfo> filesToMessage = new ArrayList<FileInfo>();

        if (!isMultiSelectionEnabled) {
            filesToMessage.add(new FileInfo(chooser.getSelectedFile()));
        } else {
            ArrayList<File> listaArquivos = new ArrayList(Arrays.asList(chooser.getSelectedFiles()));

            for (File file : listaArquivos) {
                filesToMessage.add(new FileInfo(file));
            }
        }
        filesInfo.setArquivos(filesToMessage);



        NativeMessageResponse<Object> response;


        // In multi mode an approval with no files gives an empty list, which reaches this error
        // branch.
        if (filesToMessage.size() > 0) {
            response = new NativeMessageResponse<Object>(request.getId(), filesInfo);
        } else {
            response = new NativeMessageResponse<Object>(request.getId(),
                    new NativeException("Nenhum arquivo selecionado", NativeExceptionCodes.NENHUM_ARQUIVO_SELECIONADO));
        }

        Logger.debug("Envio da mensagem de lista de arquivos...");

        return response;
    }


    @Override
    public String getSupportedAction() {
        return "LISTFILES";
    }

    public FilesInfo getFilesInfo() {
        return filesInfo;
    }

    public void setFilesInfo(FilesInfo filesInfo) {
        this.filesInfo = filesInfo;
    }


}
