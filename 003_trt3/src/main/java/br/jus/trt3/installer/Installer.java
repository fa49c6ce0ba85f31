/*
 * Installs a set of bundled files into a native directory, taken from OperatingSystemInfo, and its
 * parent root directory. The constructor fills the shared lists: resource names to extract into
 * each directory, template names mapped to the file each is rendered into, and the paths expected
 * once installation is done. install() then runs a fixed chain of steps, each only if the previous
 * one succeeded: back up or clear the old root, extract the resources, unzip the library archive,
 * render the templates with FreeMarker, register the native hosts through a subclass, and finally
 * delete leftovers and set permissions. getInstance() picks the subclass for the running operating
 * system.
 */
package br.jus.trt3.installer;

import br.jus.trt3.util.os.OperatingSystemInfo;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.SystemUtils;
import org.tinylog.Logger;

/**
 * Subclasses supply host registration, its check and the two binary strings put into the template
 * model; everything else is shared.
 */
public abstract class Installer {
    
    private static final String FILE_SEPARATOR_TEMPLATE_VAR = "FILE_SEPARATOR";
    private static final String TRT3SIGNER_UPDATER_BIN_TEMPLATE_VAR = "TRT3SIGNER_UPDATER_BIN";
    private static final String TRT3SIGNER_NATIVE_BIN_TEMPLATE_VAR = "TRT3SIGNER_NATIVE_BIN";
    private static final String NATIVE_TRT3SIGNER_DIR_TEMPLATE_VAR = "NATIVE_TRT3SIGNER_DIR";
    private static final String NATIVETRT3SIGNER_JAR_TEMPLATE_VAR = "NATIVETRT3SIGNER_JAR";
    private static final String NATIVETRT3SIGNER_UPDATER_JAR_TEMPLATE_VAR = "NATIVETRT3SIGNER_UPDATER_JAR";
    
    /**
     * Resolved once when the class loads; every step of the installation works against this same
     * directory, with its parent as the root.
     */
    private static final File NATIVE_TRT3SIGNER_DIR = OperatingSystemInfo.getInstance().getNativeTrt3SignerDir();
    /**
     * Lives inside the native directory; preparaPasta keeps it in place when an existing
     * installation is backed up, so it survives a reinstall.
     */
    private static final File CONFIG_FILE = new File(OperatingSystemInfo.getInstance().getNativeTrt3SignerDir().getAbsolutePath() + File.separator +"config.properties");
    /**
     * Resource names copied into the native directory, in the order they are added in the
     * constructor.
     */
    protected List<String> filenamesToExtractNative = new ArrayList<>();
    /**
     * Resource names copied into the root directory, the parent of the native directory.
     */
    protected List<String> filenamesToExtractRaiz = new ArrayList<>();
    /**
     * Maps each extracted template name to the name of the file rendered from it, e.g. X.template
     * to X; substituirVariaveis renders these and deleteUnusedFiles removes the keys afterwards.
     */
    Map<String, String> templatesFileNames = new HashMap<>();
    /**
     * Paths that exist after a finished install: rendered names instead of template names, and the
     * lib directory instead of the archive it is unzipped from.
     */
    private List<File> finalFileList = new ArrayList<>();
    
    /**
     * Each extracted name is added together with its final path, so the two lists stay in step
     * except where the final name differs from the extracted one.
     */
    public Installer() {
        File nativeTrt3SignerDir = NATIVE_TRT3SIGNER_DIR;
        File trt3SignerRootDir = nativeTrt3SignerDir.getParentFile();
        filenamesToExtractNative.add(Constantes.NATIVETRT3SIGNER_JAR);
        finalFileList.add(new File(nativeTrt3SignerDir.getAbsoluteFile() + File.separator + Constantes.NATIVETRT3SIGNER_JAR));
        filenamesToExtractNative.add(Constantes.NATIVETRT3SIGNER_UPDATER_JAR);
        finalFileList.add(new File(nativeTrt3SignerDir.getAbsoluteFile() + File.separator + Constantes.NATIVETRT3SIGNER_UPDATER_JAR));
        filenamesToExtractNative.add(Constantes.LIB_ZIP);
        finalFileList.add(new File(nativeTrt3SignerDir.getAbsoluteFile() + File.separator + "lib"));
        
        this.templatesFileNames.put(Constantes.TRT3SIGNER_FIREFOX_JSON + ".template", Constantes.TRT3SIGNER_FIREFOX_JSON);
        this.filenamesToExtractNative.add(Constantes.TRT3SIGNER_FIREFOX_JSON + ".template");
        finalFileList.add(new File(nativeTrt3SignerDir.getAbsoluteFile() + File.separator + Constantes.TRT3SIGNER_FIREFOX_JSON));
        
        this.templatesFileNames.put(Constantes.TRT3SIGNER_UPDATER_FIREFOX_JSON + ".template", Constantes.TRT3SIGNER_UPDATER_FIREFOX_JSON);
        this.filenamesToExtractNative.add(Constantes.TRT3SIGNER_UPDATER_FIREFOX_JSON + ".template");
        finalFileList.add(new File(nativeTrt3SignerDir.getAbsoluteFile() + File.separator + Constantes.TRT3SIGNER_UPDATER_FIREFOX_JSON));

        this.templatesFileNames.put(Constantes.TRT3SIGNER_CHROME_JSON + ".template", Constantes.TRT3SIGNER_CHROME_JSON);
        this.filenamesToExtractNative.add(Constantes.TRT3SIGNER_CHROME_JSON + ".template");
        finalFileList.add(new File(nativeTrt3SignerDir.getAbsoluteFile() + File.separator + Constantes.TRT3SIGNER_CHROME_JSON));

        this.templatesFileNames.put(Constantes.TRT3SIGNER_UPDATER_CHROME_JSON + ".template", Constantes.TRT3SIGNER_UPDATER_CHROME_JSON);
        this.filenamesToExtractNative.add(Constantes.TRT3SIGNER_UPDATER_CHROME_JSON + ".template");
        finalFileList.add(new File(nativeTrt3SignerDir.getAbsoluteFile() + File.separator + Constantes.TRT3SIGNER_UPDATER_CHROME_JSON));

        if( SystemUtils.IS_OS_WINDOWS ) {
            this.templatesFileNames.put(Constantes.TRT3SIGNER_BAT + ".template", Constantes.TRT3SIGNER_BAT);
            this.filenamesToExtractNative.add(Constantes.TRT3SIGNER_BAT + ".template");
            finalFileList.add(new File(nativeTrt3SignerDir.getAbsoluteFile() + File.separator + Constantes.TRT3SIGNER_BAT));

            this.templatesFileNames.put(Constantes.TRT3SIGNER_UPDATER_BAT + ".template", Constantes.TRT3SIGNER_UPDATER_BAT);
            this.filenamesToExtractNative.add(Constantes.TRT3SIGNER_UPDATER_BAT + ".template");
            finalFileList.add(new File(nativeTrt3SignerDir.getAbsoluteFile() + File.separator + Constantes.TRT3SIGNER_UPDATER_BAT));

            // The registry template is extracted but left out of templatesFileNames:
            // substituirVariaveis renders it in a separate branch, and deleteUnusedFiles does not
            // remove it.
            this.filenamesToExtractNative.add(Constantes.TRT3SIGNER_REG + ".template");
            finalFileList.add(new File(nativeTrt3SignerDir.getAbsoluteFile() + File.separator + Constantes.TRT3SIGNER_REG));
        } else {
            this.templatesFileNames.put(Constantes.TRT3SIGNER_SH + ".template", Constantes.TRT3SIGNER_SH);
            this.filenamesToExtractNative.add(Constantes.TRT3SIGNER_SH + ".template");
            finalFileList.add(new File(nativeTrt3SignerDir.getAbsoluteFile() + File.separator +  Constantes.TRT3SIGNER_SH));

            this.templatesFileNames.put(Constantes.TRT3SIGNER_UPDATER_SH + ".template", Constantes.TRT3SIGNER_UPDATER_SH);
            this.filenamesToExtractNative.add(Constantes.TRT3SIGNER_UPDATER_SH + ".template");
            finalFileList.add(new File(nativeTrt3SignerDir.getAbsoluteFile() + File.separator +  Constantes.TRT3SIGNER_UPDATER_SH));
        }
        // Copied as is on every operating system; it is not rendered.
        this.filenamesToExtractNative.add(Constantes.GETDOWN_TXT);
        finalFileList.add(new File(nativeTrt3SignerDir.getAbsoluteFile() + File.separator +  Constantes.GETDOWN_TXT));

        // The only file placed in the root directory rather than the native one.
        this.filenamesToExtractRaiz.add(Constantes.GETDOWN_JAR);
        finalFileList.add(new File(trt3SignerRootDir.getAbsoluteFile() + File.separator +  Constantes.GETDOWN_JAR));

    }
    
    
    /**
     * Returns the internal list itself, so changes made by a caller are seen by this instance.
     */
    public List<File> filesMustBeInstalled() {
        return this.finalFileList;
    }
    
    /**
     * Copies one classpath resource into destinationDir under the same name; returns false only
     * when an IOException is raised.
     */
    protected boolean extraiArquivo(String path, String filename, File destinationDir) {
        // Makes the path absolute on the classpath with a trailing slash, e.g. "files" becomes
        // "/files/", so path+filename is resolved from the classpath root rather than from this
        // class's package.
        if( !path.startsWith("/") ) {
            path =  "/" + path;
        } 
        if( !path.endsWith("/") ) {
            path = path + "/";
        }
        try( InputStream stream = getClass().getResourceAsStream(path+filename) ) {
            Logger.info("path " + path);
            Logger.info("filename " + filename);
            String destFileName = destinationDir.getAbsolutePath() + File.separator + filename;
            File f = new File(destFileName);
            // Files.copy without REPLACE_EXISTING throws if the target exists, so an old copy is
            // deleted first.
            if (f.exists()) {
                f.delete();
            }
            java.nio.file.Files.copy(
                  stream, 
                  Paths.get(destFileName));
            
            try {
                // Makes the copy read-only and executable for everyone; install() later widens
                // this with setPermissions.
                java.nio.file.Files.setPosixFilePermissions(Paths.get(destFileName), PosixFilePermissions.fromString("r-xr-xr-x"));
            } catch(Exception e) {
                // File systems without POSIX permissions, such as on Windows, throw
                // UnsupportedOperationException, which is ignored; other errors are logged and the
                // copy still counts as done.
                if( ! (e instanceof UnsupportedOperationException) )
                    Logger.error(e);
            }
            return true;
        } catch(IOException e) {
            Logger.error(e);
        }
        return false;
    }
    
    /**
     * Deletes the directory tree depth-first and returns whether the top directory itself was
     * removed; returns false when the argument is not a directory.
     */
    protected boolean deleteDirectory(File dirToBeDeleted) {
        if( dirToBeDeleted.isDirectory() ) {
            File[] allContents = dirToBeDeleted.listFiles();
            if (allContents != null) {
                for (File file : allContents) {
                    // On a subdirectory this call empties and removes it; on a plain file it only
                    // returns false, so the file is deleted on the next line.
                    deleteDirectory(file);
                    if (!file.isDirectory()) {
                        file.delete();
                    }
                }
            }
            return dirToBeDeleted.delete();
        }
        return false;
    }

    /**
     * Backs up the contents of dirToBeMovedRoot by moving them into OldDirRoot, which defaults to
     * an OLD folder inside the root and is recreated empty. If any move fails, everything in the
     * backup is moved back and false is returned. Otherwise each file in notMoveJustCopy is moved
     * from the backup back to its original path, and the result is whether the backup folder
     * exists.
     */
    protected boolean moveDirectory(File dirToBeMovedRoot, File OldDirRoot, HashSet<File> notMoveJustCopy) {
        if( dirToBeMovedRoot.isDirectory() ) {
            if( OldDirRoot == null) {
                OldDirRoot = new File(dirToBeMovedRoot.getAbsolutePath()+File.separator+"OLD");
            }
            if(OldDirRoot.exists()) {
                deleteDirectory(OldDirRoot);
            }
            OldDirRoot.mkdirs();
            File[] allContents = dirToBeMovedRoot.listFiles();
            boolean erro = false;
            if (allContents != null) {
                for (File file : allContents) {
                    // The default backup folder lies inside the root, so it must not be moved into
                    // itself.
                    if( !file.equals(OldDirRoot) ) {
                        Path origem = Paths.get(file.getAbsolutePath());
                        Path destino = Paths.get(OldDirRoot.getAbsolutePath()+File.separator+file.getName());
                        try {
                            Files.move(
                                    origem,
                                    destino,
                                    StandardCopyOption.REPLACE_EXISTING);
                        } catch(IOException e) {
                            Logger.error("Não foi possível mover " + file.getAbsolutePath(), e);
                            erro = true;
                        }                    
                    }
                }
            }
            // Rollback: moves everything already in the backup back into the root; failures here
            // are only logged.
            if( erro ) {
                allContents = OldDirRoot.listFiles();
                if (allContents != null) {
                    for (File file : allContents) {
                        Path origem = Paths.get(file.getAbsolutePath());
                        Path destino = Paths.get(dirToBeMovedRoot.getAbsolutePath() + File.separator + file.getName());
                        try {
                            Files.move(
                                    origem,
                                    destino,
                                    StandardCopyOption.REPLACE_EXISTING);
                        } catch(IOException e) {
                            Logger.error("Não foi possível mover de volta de OLD..."+ file.getAbsolutePath(), e);
                        }                    
                    }
                }
                return false;
            } else {
                for(File fileToCopyBack : notMoveJustCopy) {
                    String fileToCopyBackStr = fileToCopyBack.getAbsolutePath();
                    String root = dirToBeMovedRoot.getAbsolutePath();
                    String relativePath = null;
                    // The relative path keeps its leading separator, e.g. root /a/x and file
                    // /a/x/native/config.properties give /native/config.properties, which is
                    // appended to the backup path.
                    if( fileToCopyBackStr.startsWith(root) ) {
                        relativePath = fileToCopyBackStr.substring(root.length());
                    }
                    File fileToCopyBackInOldDir = new File(OldDirRoot.getAbsolutePath() + relativePath);
                    if( fileToCopyBackInOldDir.exists() ) {
                        try{ 
                            // The file's parent directory was moved into the backup as well, so it
                            // has to be recreated before the file can be moved back.
                            fileToCopyBack.getParentFile().mkdirs(); 
                        } catch(Exception e) {
                            Logger.error(e);
                        }
                        Path origem = Paths.get(fileToCopyBackInOldDir.getAbsolutePath());
                        Path destino = Paths.get(fileToCopyBack.getAbsolutePath());
                        try {
                            Files.move(
                                    origem,
                                    destino,
                                    StandardCopyOption.REPLACE_EXISTING);
                        } catch(IOException e) {
                            Logger.error("Houve uma falha ao manter o arquivo " + fileToCopyBack.getAbsolutePath() + 
                                    " Arquivo foi movido na estrutura de diretórios para pasta OLD em  " + OldDirRoot.getAbsolutePath());
                            Logger.error(e);
                        }                    
                    } else {
                        Logger.error("Houve uma falha ao manter o arquivo " + fileToCopyBack.getAbsolutePath() + 
                                " Arquivo foi movido na estrutura de diretórios para pasta OLD em  " + OldDirRoot.getAbsolutePath());
                    }
                }
                return OldDirRoot.exists();
            }
        }
        return false;
    }
    
    /**
     * Root files go to the parent directory, native files to the native directory. Every file is
     * tried; the method returns false if any of them failed.
     */
    public boolean extrairArquivos() {
        // Root and native directory are computed the same way as in the constructor, so the files
        // land where finalFileList expects them.
        File nativeTrt3SignerDir = NATIVE_TRT3SIGNER_DIR;
        File trt3SignerRootDir = nativeTrt3SignerDir.getParentFile();
        Logger.info("Arquivos do TRT3 SIGNER serão copiados para " + trt3SignerRootDir.getAbsolutePath());
        boolean sucesso = true;
        String path = Constantes.PATH_FILES_RAIZ + "/";
        for(String filename : filenamesToExtractRaiz) {
            // The non-short-circuit &= still runs every extraction after a failure, while
            // remembering that one failed.
            sucesso &= extraiArquivo(path, filename, trt3SignerRootDir);
        }
        
        path = Constantes.PATH_FILES_NATIVE + "/";
        for(String filename : filenamesToExtractNative) {
            sucesso &= extraiArquivo(path, filename, nativeTrt3SignerDir);
        }
        
        return sucesso;
    }
    
    /**
     * Clears the way for a fresh install: an existing root is backed up into its OLD folder,
     * keeping CONFIG_FILE in place, or deleted if the user agrees. The last step creates the
     * native lib directory.
     */
    private boolean preparaPasta() {
        File nativeTrt3SignerDir = NATIVE_TRT3SIGNER_DIR;
        File trt3SignerRootDir = nativeTrt3SignerDir.getParentFile();
        File nativeDirLib = new File(nativeTrt3SignerDir, "lib");
        // verifica se pasta raiz existe e se os arquivos independentes podem ser deletadas
        if( trt3SignerRootDir.exists() ) {
            HashSet<File> filesNotMove = new HashSet<>();
            filesNotMove.add(CONFIG_FILE);
            if( !moveDirectory(trt3SignerRootDir, null, filesNotMove) ) {
                // A yes/no/cancel dialog; only YES deletes the whole root, while NO, cancel or
                // closing the dialog aborts the install.
                int showConfirmDialog = JOptionPane.showConfirmDialog(
                                null, 
                                "Existe uma instalação anterior em " + trt3SignerRootDir.getAbsolutePath() +"\r\n"+
                                "e não foi possível fazer backup. \r\n"+
                                "Confirma a exclusão da pasta?");
                if( showConfirmDialog == JOptionPane.YES_OPTION) {
                    boolean deleteDirectory = deleteDirectory(trt3SignerRootDir);
                    if (!deleteDirectory) {
                        return false;
                    }  
                } else {
                    return false;
                }
            }
        }
        
        // mkdirs returns false if lib already exists, so this relies on the backup or deletion
        // above having removed the old lib directory.
        return nativeDirLib.mkdirs();
    }
    
    /**
     * Renders each template in templatesFileNames from the native directory into its output file
     * in UTF-8, all with the same model. RETHROW_HANDLER makes template errors reach install() as
     * TemplateException. On Windows the registry template is also rendered, in UTF-16LE.
     */
    public boolean substituirVariaveis() throws IOException, TemplateException {
        File nativeTrt3SignerDir = NATIVE_TRT3SIGNER_DIR;

        /* Create and adjust the configuration */
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_28);
        cfg.setDirectoryForTemplateLoading(nativeTrt3SignerDir);
        cfg.setDefaultEncoding("UTF-8");
        cfg.setOutputEncoding("UTF-8");

        cfg.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        cfg.setLogTemplateExceptions(false);
        cfg.setWrapUncheckedExceptions(true);
        
        Set<Map.Entry<String, String>> entrySet = this.templatesFileNames.entrySet();
        for(Map.Entry<String, String> entry : entrySet){
            String arquivoTemplate = entry.getKey();
            String arquivoDestino = entry.getValue();
            Template template = cfg.getTemplate(arquivoTemplate);

            /* Create a data-model */
            String nativeDir = nativeTrt3SignerDir.getAbsolutePath().replace("\\", "\\\\");
            Map<String, Object> model = new HashMap<>();
            // Maps currentDir to its own placeholder text, so ${currentDir} in a template comes
            // out unchanged in the rendered file.
            model.put("currentDir", "${currentDir}");
            model.put(NATIVE_TRT3SIGNER_DIR_TEMPLATE_VAR, nativeDir);
            model.put(TRT3SIGNER_NATIVE_BIN_TEMPLATE_VAR, getTrt3SignerNativeBIN());
            model.put(TRT3SIGNER_UPDATER_BIN_TEMPLATE_VAR, getTrt3SignerUpdaterBIN());

            model.put(NATIVETRT3SIGNER_UPDATER_JAR_TEMPLATE_VAR, Constantes.NATIVETRT3SIGNER_UPDATER_JAR);
            model.put(NATIVETRT3SIGNER_JAR_TEMPLATE_VAR, Constantes.NATIVETRT3SIGNER_JAR);
            String separator = File.separator;
            // On Windows the separator "\" becomes "\\"; "/" is left as is.
            separator = separator.replace("\\","\\\\");
            model.put(FILE_SEPARATOR_TEMPLATE_VAR, separator);

            /* Merge data-model with template */

            File fdestination = new File(nativeTrt3SignerDir.getAbsolutePath() + File.separator + arquivoDestino);
            // The output file is truncated and rewritten on each run, never appended to.
            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fdestination, false),StandardCharsets.UTF_8))) {
                template.process(model, bw);
                bw.flush();
            }
        }
        // Errors in this Windows-only step are logged and do not change the result, which is true
        // whenever the loop above did not throw.
        if( SystemUtils.IS_OS_WINDOWS ) {
            try {
                Configuration cfg2 = new Configuration(Configuration.VERSION_2_3_28);
                cfg2.setDirectoryForTemplateLoading(nativeTrt3SignerDir);
                cfg2.setDefaultEncoding("UTF-8");
                // This output is written as UTF-16LE, unlike the UTF-8 files above.
                cfg2.setOutputEncoding(StandardCharsets.UTF_16LE.name());

                cfg2.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
                cfg2.setLogTemplateExceptions(false);
                cfg2.setWrapUncheckedExceptions(true);
                String arquivoTemplate = Constantes.TRT3SIGNER_REG + ".template";
                String arquivoDestino = Constantes.TRT3SIGNER_REG;
                Template template = cfg.getTemplate(arquivoTemplate);

                /* Create a data-model */
                String nativeDir = nativeTrt3SignerDir.getAbsolutePath().replace("\\", "\\\\");
                Map<String, Object> model = new HashMap<>();
                // The model here holds only the directory and the separator, escaped the same way
                // as above.
                model.put(NATIVE_TRT3SIGNER_DIR_TEMPLATE_VAR, nativeDir);
                String separator = File.separator;
                separator = separator.replace("\\", "\\\\");
                model.put(FILE_SEPARATOR_TEMPLATE_VAR, separator);

                /* Merge data-model with template */

                File fdestination = new File(nativeTrt3SignerDir.getAbsolutePath() + File.separator + arquivoDestino);
                try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fdestination, false),StandardCharsets.UTF_16LE))) {
                    template.process(model, bw);
                    bw.flush();
                }
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        return true;
    }
    
    /**
     * install() reads the result as follows: 0 means failure, -1 means the registration could not
     * be checked, and any other value means success.
     */
    protected abstract int registrarNativeHosts(File nativeDir);

    /**
     * Uses the shared native directory.
     */
    public int registrarNativeHosts() {
        return registrarNativeHosts(NATIVE_TRT3SIGNER_DIR);
    }
    
    protected abstract boolean verificaNativesHosts(File nativeDir);
        
    /**
     * Uses the shared native directory.
     */
    public  boolean verificaNativeHosts() {
        return verificaNativesHosts(NATIVE_TRT3SIGNER_DIR);
    }

    
    /**
     * Placed in the template model as TRT3SIGNER_NATIVE_BIN.
     */
    protected abstract String getTrt3SignerNativeBIN();
    
    /**
     * Placed in the template model as TRT3SIGNER_UPDATER_BIN.
     */
    protected abstract String getTrt3SignerUpdaterBIN();


    /**
     * Checks Windows first, then macOS, then Linux; on any other system it returns null, which
     * callers must handle.
     */
    public static Installer getInstance() {
        if( SystemUtils.IS_OS_WINDOWS ) {
            return new InstallerWindows();
        } 
        if( SystemUtils.IS_OS_MAC_OSX ) {
            return new InstallerMacOs();
        } 
        if( SystemUtils.IS_OS_LINUX ) {
            return new InstallerLinux();
        } 
        return null;
    }
        
    /**
     * @return true se teve sucesso
     */
    public boolean install() throws IOException, TemplateException, InstallerException{
        // The order matters: extraction needs the prepared folder, unzipping and rendering need
        // the extracted archive and templates, and cleanup deletes them only after they have been
        // used.
        Logger.info("Preparando pasta");
        if( preparaPasta() ) {
            Logger.info("Extraindo Arquivos");
            if( extrairArquivos() ) {
                Logger.info("Descompactando Lib");
                if( descompactarLib() ) {
                    Logger.info("Substituindo Variáveis");
                    if( substituirVariaveis() ) {
                        Logger.info("Registrando Hosts nativos");
                        int resultadoRegNativeHosts = registrarNativeHosts();
                        if( resultadoRegNativeHosts == 0 ) {
                            Logger.error("Erro no registro dos hosts nativos");
                            return false;
                        } else {
                            Logger.info("Deletando Arquivos temporários");
                            // Deletes the archive and the rendered templates only after
                            // registration succeeded.
                            deleteUnusedFiles();
                            Logger.info("Alterando permissões dos arquivos");
                            // Gives rwxr-xr-x to everything below the root, replacing the
                            // r-xr-xr-x set during extraction.
                            setPermissions(NATIVE_TRT3SIGNER_DIR.getParentFile());

                            try {
                                java.nio.file.Files.setPosixFilePermissions(Paths.get(NATIVE_TRT3SIGNER_DIR.getAbsolutePath()), PosixFilePermissions.fromString("rwxr-xr-x"));
                            } catch(Exception e) {
                                if( ! (e instanceof UnsupportedOperationException) )
                                    Logger.error(e);
                            }
                            
                            // Thrown only after cleanup and permissions are done, so the files are
                            // fully installed; the unchecked exception carries a message meant for
                            // the user.
                            if( resultadoRegNativeHosts == -1 ) {
                                throw new InstallerException("O instalador não pode verificar o registro dos hosts nativos no seu sistema operacional. \r\n Caso você não consiga inicializar seu assinador, será necessário verificação manual.\r\nEm caso de dúvidas contacte o suporte");
                            }                            
                            return true;
                        }
                    } else {
                        Logger.error("Erro na substituição das variáveis");
                        return false;
                    }
                } else {
                    Logger.error("Erro para descompactar a LIB");
                    return false;
                }
            } else {
                Logger.error("Erro na extração dos arquivos");
                return false;
            }
        } else {
            Logger.error("Erro na preparação da pasta.");
            return false;            
        }
    }

    /**
     * Unzips the library archive into native/lib, 1024 bytes at a time, overwriting existing
     * files. Each entry name is resolved against lib. Returns true or throws, e.g. when the
     * archive is missing.
     */
    private boolean descompactarLib() throws IOException {
        File libZipFile = new File(NATIVE_TRT3SIGNER_DIR.getAbsolutePath()+File.separator+Constantes.LIB_ZIP);
        File dirLib = new File(NATIVE_TRT3SIGNER_DIR.getAbsolutePath()+File.separator+"lib");
        try {
            java.nio.file.Files.setPosixFilePermissions(Paths.get(dirLib.getAbsolutePath()), PosixFilePermissions.fromString("rwxr-xr-x"));
        } catch(Exception e) {
            // Non-POSIX file systems are skipped silently, as in extraiArquivo.
            if( ! (e instanceof UnsupportedOperationException) )
                Logger.error(e);
        }
        if( !dirLib.exists() ) {
            dirLib.mkdirs();
        }
        
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(libZipFile))) {
            ZipEntry zipEntry = zis.getNextEntry();
            byte[] buffer = new byte[1024];

            while (zipEntry != null) {
                File newFile = new File(dirLib, zipEntry.getName());
                try (FileOutputStream fos = new FileOutputStream(newFile)) {
                    int len;
                    // read returns -1 at the end of the current entry, so this loop copies exactly
                    // one entry before getNextEntry advances.
                    while ((len = zis.read(buffer)) > 0) {
                        fos.write(buffer, 0, len);
                    }
                }
                zipEntry = zis.getNextEntry();
            }

            zis.closeEntry();
        }
        return true;
    }

    /**
     * Removes the extracted archive and every template key in templatesFileNames; failed deletions
     * are ignored and the result is always true.
     */
    private boolean deleteUnusedFiles() {
        File libZipFile = new File(NATIVE_TRT3SIGNER_DIR.getAbsolutePath()+File.separator+Constantes.LIB_ZIP);
        if(libZipFile.exists()) {
            libZipFile.delete();
        }
        
        Set<Map.Entry<String, String>> entrySet = this.templatesFileNames.entrySet();
        for(Map.Entry<String, String> entry : entrySet){
            File fileToDelete = new File(NATIVE_TRT3SIGNER_DIR.getAbsolutePath(),entry.getKey());
            if( fileToDelete.exists() ) {
                fileToDelete.delete();
            }
        }
        
        return true;
   }

    /**
     * Recursively gives rwxr-xr-x to every entry below directory, handling a subdirectory's
     * contents before the subdirectory itself; the directory passed in is not changed. Always
     * returns true.
     */
    private boolean setPermissions(File directory) {
        if( directory.isDirectory() ) {
            File[] allContents = directory.listFiles();
            if (allContents != null) {
                for (File file : allContents) {
                    if( file.isDirectory() ) {
                        setPermissions(file);
                    }
                    try {
                        java.nio.file.Files.setPosixFilePermissions(Paths.get(file.getAbsolutePath()), PosixFilePermissions.fromString("rwxr-xr-x"));
                    } catch(Exception e) {
                        if( ! (e instanceof UnsupportedOperationException) )
                            Logger.error(e);
                    }
                }
            }
            
        }
        
        return true;
    }
}
