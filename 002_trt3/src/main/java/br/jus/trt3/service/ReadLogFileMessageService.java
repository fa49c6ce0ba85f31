/*
 * Answers the "READLOGFILE" action by asking the user for a directory and zipping every log file
 * found under the native signer directory into a timestamped archive there. processaArquivoLog
 * runs the modal chooser and maps approve, cancel and error to response messages. On approval it
 * calls zipDirectory, whose IOException becomes an ERRO_DESCONHECIDO error.
 */
package br.jus.trt3.service;

import br.jus.trt3.nativemessaging.messages.NativeException;
import br.jus.trt3.nativemessaging.messages.NativeExceptionCodes;
import br.jus.trt3.nativemessaging.messages.NativeMessageRequest;
import br.jus.trt3.nativemessaging.messages.NativeMessageResponse;
import br.jus.trt3.util.gui.SwingUtil;
import br.jus.trt3.util.os.OperatingSystemInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.apache.commons.io.FilenameUtils;
import org.tinylog.Logger;

/**
 * Processes request READLOGFILE
 * 
 * @see AbstractMessageService
 * 
 */
public class ReadLogFileMessageService extends AbstractMessageService {



    public ReadLogFileMessageService() {

    }

    public ReadLogFileMessageService(NativeMessageRequest request) {
        super(request);
    }

    /**
     * Resolved once when the class loads, so every request zips the same directory.
     */
    private final static String NATIVE_SIGNER_DIR = OperatingSystemInfo.getInstance()
            .getNativeTrt3SignerDir().toString();
    private final static String OPERACAO_ABORTADA = "Operação abortada";
    private final static String ERRO_AO_LER_ARQUIVO_DE_LOG = "Erro ao ler arquivo de log.";

    @Override
    public NativeMessageResponse<Object> processar() {
        Logger.debug("Recuparando arquivos de log...");
        return processaArquivoLog();
    }



    private NativeMessageResponse<Object> processaArquivoLog() {

        // This empty-text success response is returned only if the chooser result matches none of
        // the three branches below.
        NativeMessageResponse<Object> response = new NativeMessageResponse<>(request.getId(), "");


        try {

            // Colons and dots become hyphens so the name suits file systems that reject colons.
            // For example, "12:30:05.123Z" becomes "12-30-05-123Z".
            String timestamp = Instant.now().toString().replace(":", "-").replace(".", "-");

            JFrame frame = SwingUtil.createJFrame();

            JFileChooser chooser = new JFileChooser(System.getProperty("user.home"));
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Escolha o diretório para salvar o arquivo zip com os logs");
            chooser.setApproveButtonText("Salvar");
            chooser.setApproveButtonToolTipText("Salvar arquivo zip com logs no diretório escolhido");

            Logger.info("JFrame criado. Chamando JFileChooser");
            int returnVal = chooser.showOpenDialog(frame);

            Logger.debug("returnVal:" + returnVal);


            frame.dispose();

            // The path is built before the result is checked. After a cancel the selected file may
            // be null, but the path is used only in the approve branch.
            String arquivoZipGerado =
                    chooser.getSelectedFile() + File.separator + "log-" + timestamp + ".zip";

            if (returnVal == JFileChooser.APPROVE_OPTION) {

                Logger.debug("Arquivo zip a ser gerado: " + arquivoZipGerado);
                zipDirectory(NATIVE_SIGNER_DIR, arquivoZipGerado);

                response = new NativeMessageResponse<>(request.getId(),
                        "Arquivo com logs gerado em " + arquivoZipGerado);
            } else if (returnVal == JFileChooser.CANCEL_OPTION) {
                response = new NativeMessageResponse<>(request.getId(), OPERACAO_ABORTADA);
            } else if (returnVal == JFileChooser.ERROR_OPTION) {
                response = new NativeMessageResponse<>(request.getId(), new NativeException(
                        ERRO_AO_LER_ARQUIVO_DE_LOG, NativeExceptionCodes.ERRO_DESCONHECIDO));
            }
        }

        catch (IOException ex) {
            Logger.error(ex);
            response = new NativeMessageResponse<>(request.getId(), new NativeException(
                    ERRO_AO_LER_ARQUIVO_DE_LOG, NativeExceptionCodes.ERRO_DESCONHECIDO, ex));
        }

        Logger.debug("Envio da mensagem de recuperação de arquivo de log...");

        return response;
    }



    private static final String LOG_GZ_EXTENSION = "log.gz";
    private static final String LOG_EXTENSION = "log";

    /**
     * Creates the zip file, which fails if it already exists, and walks the source tree. Each
     * regular file is added under its path relative to the source directory, but only if its
     * extension is "log" or its name ends with "log.gz". For example, app.log and app.log.gz are
     * included while app.txt is skipped. A read or write failure on one file is logged and
     * skipped, so the archive still closes with the remaining entries.
     */
    public static void zipDirectory(String sourceDirectoryPath, String zipPath) throws IOException {
        Path zipFilePath = Files.createFile(Paths.get(zipPath));
        Path sourceDirPath = Paths.get(sourceDirectoryPath);
        try (ZipOutputStream zipOutputStream =
                new ZipOutputStream(Files.newOutputStream(zipFilePath));
                Stream<Path> caminhos = Files.walk(sourceDirPath)) {
            caminhos.filter(path -> !Files.isDirectory(path)).forEach(path -> {
                ZipEntry zipEntry = new ZipEntry(sourceDirPath.relativize(path).toString());

                if (FilenameUtils.getExtension(path.getFileName().toString())
                        .equalsIgnoreCase(LOG_EXTENSION)
                        || path.getFileName().toString().toLowerCase().endsWith(LOG_GZ_EXTENSION)) {
                    try {
                        zipOutputStream.putNextEntry(zipEntry);
                        zipOutputStream.write(Files.readAllBytes(path));
                        zipOutputStream.closeEntry();
                    } catch (IOException ex) {
                        Logger.error(ex);
                    }
                }
            });
        }
    }

    @Override
    public String getSupportedAction() {
        // Action name matched against incoming requests to route them to this service.
        return "READLOGFILE";
    }

}
