/*
 * Registers native messaging hosts on Linux and macOS by copying manifest files into per-user
 * browser folders. registrarNativeHosts runs the Firefox step and then the Chrome step. Each step
 * builds the browser's target folder from the user's home (from OperatingSystemInfo) plus a
 * relative path that a subclass supplies, creates that folder, and copies two manifests into it
 * from the given install folder. Both browsers use the same target file names but different source
 * files. The host check reports success without inspecting anything.
 */
package br.jus.trt3.installer;

import br.jus.trt3.util.os.OperatingSystemInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public	abstract class InstallerLinuxAndMac extends Installer {
	
	/**
	 * Retorna o path relativo que corresponde aos arquivos NativeMessagingHostFirefox
	 * @return
	 */
	abstract public String getRelativePathNativeMessagingHostFirefox();

	
	/**
	 * Retorna o path relativo que corresponde aos arquivos NativeMessagingHostChrome
	 * @return
	 */
	abstract public String getRelativePathNativeMessagingHostChrome();

		
	/**
	 * Realiza a inclusão dos NativeMessaging Hosts para o firefox
	 * @param nativeShodoDir
	 * @return
	 */
	protected boolean registrarNativeHostsFirefox(File nativeShodoDir) {
		// Source manifests are read from the install folder passed in, and only these
		// Firefox-specific variants are copied here.
		String caminhoJsonFirefox = nativeShodoDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_FIREFOX_JSON;
		String caminhoJsonUpdaterFirefox = nativeShodoDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_UPDATER_FIREFOX_JSON;

		OperatingSystemInfo osinfo = OperatingSystemInfo.getInstance();

		// Copia arquivo JSON para o caminho do Firefox para os NativeMessagingHost
		File nativeMessagingHostDirFirefox = new File(osinfo.getUserHome().getAbsolutePath() + File.separator + 
				getRelativePathNativeMessagingHostFirefox());
		// The result of mkdirs is not checked; if the folder cannot be created, the copy below
		// throws IOException and the method returns false.
		nativeMessagingHostDirFirefox.mkdirs();

		
		// TRT3SIGNER
        String pathJson = nativeMessagingHostDirFirefox.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_JSON;
		try {
			// REPLACE_EXISTING lets a reinstall overwrite a manifest left by an earlier run
			// instead of failing with FileAlreadyExistsException.
			Files.copy(Paths.get(caminhoJsonFirefox), Paths.get(pathJson), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			return false;
		}

		// TRT3SIGNER_UPDATER
        String pathUpdaterJson = nativeMessagingHostDirFirefox.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_UPDATER_JSON;
		// Reached only if the first copy succeeded, so a failure there leaves the updater manifest
		// uncopied.
		try {
			Files.copy(Paths.get(caminhoJsonUpdaterFirefox), Paths.get(pathUpdaterJson), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Realiza a inclusão dos NativeMessaging Hosts para o Chrome
	 * @param nativeShodoDir
	 * @return
	 */
	protected boolean registrarNativeHostsChrome(File nativeShodoDir) {
		String caminhoJsonChrome = nativeShodoDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_CHROME_JSON;
		String caminhoJsonUpdaterChrome = nativeShodoDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_UPDATER_CHROME_JSON;

		// Copia arquivo JSON para o caminho do Chrome para os NativeMessagingHost
		OperatingSystemInfo osinfo = OperatingSystemInfo.getInstance();
		
		File nativeMessagingHostDirChrome = new File(osinfo.getUserHome().getAbsolutePath() + File.separator + 
				getRelativePathNativeMessagingHostChrome());
		nativeMessagingHostDirChrome.mkdirs();
		
		// TRT3SIGNER
		String pathJsonChrome = nativeMessagingHostDirChrome.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_JSON;
		try {
			Files.copy(Paths.get(caminhoJsonChrome), Paths.get(pathJsonChrome), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			return false;
		}
		
		// TRT3SIGNER_UPDATER
		String pathUpdaterJsonChrome = nativeMessagingHostDirChrome.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_UPDATER_JSON;
		try {
			Files.copy(Paths.get(caminhoJsonUpdaterChrome), Paths.get(pathUpdaterJsonChrome), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			return false;
		}

		return true;
	}
	
	
	/**
	 * (non-Javadoc)
	 * @see br.jus.trt3.installer.Installer#registrarNativeHosts(java.io.File)
	 */
	@Override
	protected int registrarNativeHosts(File nativeShodoDir){
		// Both steps are evaluated into locals before the check, so Chrome is still attempted even
		// when Firefox fails.
		boolean registrarNativeHostsFirefox = registrarNativeHostsFirefox(nativeShodoDir);
		boolean registrarNativeHostsChrome = registrarNativeHostsChrome(nativeShodoDir);
		
		// Returns 1 only when every copy for both browsers succeeded and 0 otherwise; for example,
		// Firefox true and Chrome false gives 0.
		if(registrarNativeHostsChrome && registrarNativeHostsFirefox)
			return 1;
		return 0;
	}
	
	
	@Override
	protected boolean verificaNativesHosts(File nativeShodoDir){
		// Reports the hosts as present without looking at nativeShodoDir or the copied manifests.
		return true;
	}
    
    
	/**
	 * (non-Javadoc)
	 * @see br.jus.trt3.installer.Installer#getTrt3SignerNativeBIN()
	 */
	@Override
	protected String getTrt3SignerNativeBIN(){
		return Constantes.TRT3SIGNER_SH;
	}
	
    
    /**
     * (non-Javadoc)
     * @see br.jus.trt3.installer.Installer#getTrt3SignerUpdaterBIN()
     */
    @Override
    protected String getTrt3SignerUpdaterBIN(){
    	return Constantes.TRT3SIGNER_UPDATER_SH;
    }
    
}
