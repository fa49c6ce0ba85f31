package br.jus.trt3.installer;

import br.jus.trt3.util.os.PreferencesWinRegistry;
import br.jus.trt3.util.os.WinRegistry;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.tinylog.Logger;

/**
 * Realiza a instalacao do trt3signer em sistemas operacionais Windows
 */ 
public class InstallerWindows extends Installer {
	/**
	 * These keys are relative to HKEY_CURRENT_USER, and their default value holds the absolute
	 * path of the manifest JSON.
	 */
	private static final String FIREFOX_NATIVE_KEY = "Software\\Mozilla\\NativeMessagingHosts\\trt3signer.native";
	private static final String FIREFOX_UPDATER_KEY = "Software\\Mozilla\\NativeMessagingHosts\\trt3signer.updater";
	private static final String CHROME_NATIVE_KEY = "Software\\Google\\Chrome\\NativeMessagingHosts\\trt3signer.native";
	private static final String CHROME_UPDATER_KEY = "Software\\Google\\Chrome\\NativeMessagingHosts\\trt3signer.updater";
	
	/**
	 * Adiciona uma chave em HKEY_CURRENT_USER\Software usando a api {@link java.util.prefs.Preferences}
	 * @param chave
	 * @param caminhoJSON
	 * @return true caso a chave tenha sido adicionada
	 */
	private boolean registrarChavePreferencesOption(String chave, String caminhoJSON) {
		
		// A null key or path returns false without touching the registry.
		if(chave == null || caminhoJSON == null) {
			Logger.info("A chave e nem o caminho do JSON informados podem ser nulos");
			return false;
		}
		
		try {
			boolean addRegistry = false;

			// 0x80000001 = HKEY_CURRENT_USER
			String readRegistry = PreferencesWinRegistry.readString(0x80000001,
																	chave,
																	"");

			// The empty value name "" addresses the key's default value, which is where the
			// manifest path is stored.
			Logger.debug("Chave {} valor atual {}", chave, readRegistry);

			// Se a chave já existe com o mesmo valor informado
			if (readRegistry != null && caminhoJSON != null && caminhoJSON.equals(readRegistry)) {
				Logger.debug("Chave {}, valor atual e novo valor já são iguais {}", chave, readRegistry);
				return true;
			}

			// A delete failure is tolerated, for example when the key does not exist yet on a
			// first install, and the write is still attempted.
			try {
				PreferencesWinRegistry.deleteKey(0x80000001, chave);
			} catch (Exception e) {
				Logger.debug("Chave {}, não pode ser deletada", chave);
			}

			try {
				PreferencesWinRegistry.writeStringValue(0x80000001, chave, "", caminhoJSON);
				addRegistry = true;
			} catch (Exception e) {
				addRegistry = false;
			}

			// The write is read back, and success requires the stored value to equal caminhoJSON
			// exactly.
			if (addRegistry) {
				readRegistry = PreferencesWinRegistry.readString(0x80000001,
																 chave,
																 "");

				if (caminhoJSON != null && caminhoJSON.equals(readRegistry)) {
					Logger.info("Chave {} adicionada com o valor {}.", chave, caminhoJSON);
					addRegistry = true;
				} else {
					addRegistry = false;
				}	
			}
			if (!addRegistry)
				Logger.error("Falha ao adicionar Chave {} com o valor {}.", chave, caminhoJSON);
		
			return addRegistry;

		} catch (Exception e) {
			// Any other exception from the registry calls is treated as failure.
			Logger.error("Falha ao adicionar Chave {} com o valor {}.", chave, caminhoJSON);
			return false;
		}
		
	}
	
	
	/**
	 * Realiza o registro dos Native Hosts dentro do registro do Windows usando a API 
	 * {@link java.util.prefs.Preferences} para editar as chaves
	 * @param nativeTrt3SignerDir
	 * @return
	 */
	private boolean registrarNativeHostsPreferences(File nativeTrt3SignerDir) {
		boolean result = true;
		
		// Index i pairs jsonFiles[i] with chaves[i]: 0 is Firefox native, 1 is Firefox updater, 2
		// is Chrome native, 3 is Chrome updater.
		String[] jsonFiles = new String[4];
		String[] chaves = new String[4];
		
		jsonFiles[0] = nativeTrt3SignerDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_FIREFOX_JSON;
		chaves[0] = FIREFOX_NATIVE_KEY;
		
		jsonFiles[1] = nativeTrt3SignerDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_UPDATER_FIREFOX_JSON;
		chaves[1] = FIREFOX_UPDATER_KEY;
		
		jsonFiles[2] = nativeTrt3SignerDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_CHROME_JSON;
		chaves[2] = CHROME_NATIVE_KEY;
		
		jsonFiles[3] = nativeTrt3SignerDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_UPDATER_CHROME_JSON;
		chaves[3] = CHROME_UPDATER_KEY;
		
		for (int i=0; i<4; i++) {
			try {
				// && short-circuits, so after the first failure the remaining keys are not
				// attempted. For example, if key 1 fails, keys 2 and 3 are never written.
				result = result && registrarChavePreferencesOption(chaves[i], jsonFiles[i]);
			} catch (Exception e) {
				result = false;
			}
		}

		return result;
	}
	
	
	/**
	 * Adiciona o valor padrão {@code REG_SZ} da chave <b>chave</b> na árvore <b>HKEY_CURRENT_USER</b>,
	 * removendo antes a chave existente.
	 * 
	 * @param chave	Este é o caminho de registro no qual o atributo será escrito
	 * @param caminhoJSON Este é o conteudo que sera escrito no registro
	 * @return	<code>true</code> if operation is made successfully, or <code>false</code> otherwise 
	 */
	private boolean registrarChaveRegOption(String chave, String caminhoJSON){
		if(chave == null || caminhoJSON == null) {
			Logger.info("A chave e nem o caminho do JSON informados podem ser nulos");
			return false;
		}
		
		try {			
			String readRegistry = WinRegistry.readRegistry(WinRegistry.HKEY.HKEY_CURRENT_USER, chave, "");
			Logger.debug("Chave {} valor atual {}", chave, readRegistry);
			
			// The value and then the key are removed only when a current value could be read, so
			// the add below starts from a fresh key.
			if (readRegistry != null) {
				WinRegistry.deleteRegistry(WinRegistry.HKEY.HKEY_CURRENT_USER, chave, "");
				WinRegistry.deleteRegistry(WinRegistry.HKEY.HKEY_CURRENT_USER, chave);
			}				

			boolean addRegistry = WinRegistry.addRegistry(WinRegistry.HKEY.HKEY_CURRENT_USER, chave, "", caminhoJSON);
		
			if (addRegistry) {
				readRegistry = WinRegistry.readRegistry(WinRegistry.HKEY.HKEY_CURRENT_USER, chave, "");
				Logger.debug("Chave {} valor depois do add {}", chave, readRegistry);
				
				// Success requires the value read back to match caminhoJSON exactly.
				if (caminhoJSON != null && caminhoJSON.equals(readRegistry)) {
					Logger.info("Chave {} adicionada com o valor {}.", chave, caminhoJSON);
					addRegistry = true;
				} else {
					addRegistry = false;
				}	
			}
			if (!addRegistry)
				Logger.error("Falha ao adicionar Chave {} com o valor {}.", chave, caminhoJSON);
		
			return addRegistry;

		} catch (Exception e) {
			Logger.error("Falha ao adicionar Chave {} com o valor {}.", chave, caminhoJSON);
			return false;
		}
		
	}
	
	/**
	 * Add / move the registry {@code REG_SZ} values <b>name</b> in the necessary registry keys 
	 * at the <b>HKEY_CURRENT_USER</b> tree in order to register the trt3signer Native Host.
	 * 
	 * @param nativeTrt3SignerDir 
	 * @return		<code>true</code> if operation is made successfully, or <code>false</code> otherwise
	 */
	protected boolean registrarNativeHostsRegOption(File nativeTrt3SignerDir){
		
		boolean result = true;
		String[] jsonFiles = new String[4];
		String[] chaves = new String[4];
		
		jsonFiles[0] = nativeTrt3SignerDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_FIREFOX_JSON;
		chaves[0] = FIREFOX_NATIVE_KEY;
		
		jsonFiles[1] = nativeTrt3SignerDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_UPDATER_FIREFOX_JSON;
		chaves[1] = FIREFOX_UPDATER_KEY;
		
		jsonFiles[2] = nativeTrt3SignerDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_CHROME_JSON;
		chaves[2] = CHROME_NATIVE_KEY;
		
		jsonFiles[3] = nativeTrt3SignerDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_UPDATER_CHROME_JSON;
		chaves[3] = CHROME_UPDATER_KEY;
		
		for (int i=0; i<4; i++) {
			try {
				// This short-circuits like the Preferences variant: after the first failed key,
				// the remaining keys are skipped.
				result = result && registrarChaveRegOption(chaves[i], jsonFiles[i]);
			} catch (Exception e) {
				result = false;
			}
		}

		return result;
	}

	
	/**
	 * Registra o host nativo via arquivo reg
	 * @param nativeTrt3SignerDir
	 * @return
	 */
	protected boolean registrarNativeHostsRegFile(File nativeTrt3SignerDir) {
		
		File regFile = new File(nativeTrt3SignerDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_REG);
		// The path is quoted so that spaces in the install directory do not split the regedit
		// argument.
		String command = "cmd /c regedit \"" + regFile.getAbsolutePath() + "\"";
		
		try {
			Process process = Runtime.getRuntime().exec(command);
			
			// Waits at most 30 seconds. A timeout or a nonzero exit code kills the process and
			// returns false.
			boolean result = process.waitFor(30, TimeUnit.SECONDS);
			if (result && process.exitValue() == 0) {
				return true;
			}
			else {
				try {
					process.destroyForcibly();
				} catch (Exception e1) {
					Logger.debug(e1);
				}

				return false;
			}
		} catch (IOException e) {
			Logger.error(e);
			return false;
		} catch (InterruptedException e) {
			Logger.error(e);
			return false;
		}
		
	}
	
	
	/**
	 * Realiza o registro dos Native Hosts dentro do registro do windows
	 * @param nativeTrt3SignerDir
	 * @return 1 para sucesso no registro, -1 quando foi necessário recorrer ao arquivo .reg
	 */
	@Override
	protected int registrarNativeHosts(File nativeTrt3SignerDir){
		
		boolean result = false;
		
		// Strategies run in order: the WinRegistry helper first, then java.util.prefs, and only if
		// both fail, the .reg file through regedit after warning the user.
		Logger.info("Iniciando registro de hosts nativos via REG");
		result = registrarNativeHostsRegOption(nativeTrt3SignerDir);
		if(result)
			return 1;
		
		Logger.info("Iniciando registro de hosts nativos via Java Preferences");
		result = registrarNativeHostsPreferences(nativeTrt3SignerDir);
		if(result)
			return 1;
		
		File regFile = new File(nativeTrt3SignerDir.getAbsolutePath() + File.separator + Constantes.TRT3SIGNER_REG);
		// The dialog blocks until dismissed, so the user reads the warning before the regedit
		// prompts appear.
		JOptionPane.showMessageDialog(null, "A edição do registro do Windows falhou. \r\n" + 
				"Nas telas seguintes siga os passos do utilitário de registro do windows, autorizando a edição do registro.\r\n" + 
				"Caso este procedimento não seja autorizado ou haja erro, será necessário realizar a inclusão das chaves de\r\n" +
				"registro manualmente, utilizando o arquivo disponível em " + regFile.getAbsolutePath());
				
		Logger.info("Iniciando registro de hosts nativos via REGEDIT com arquivo .REG");
		result = registrarNativeHostsRegFile(nativeTrt3SignerDir);
		
		// -1 is returned whatever regedit returned and only marks that the .reg fallback was
		// reached.
		return -1;
	}
	
	
	
	@Override
	protected boolean verificaNativesHosts(File nativeShodoDir){
		return true;
	}

	
	/**
	 * (non-Javadoc)
	 * @see br.jus.trt3.installer.Installer#getTrt3SignerNativeBIN()
	 */
	@Override
	protected String getTrt3SignerNativeBIN(){
		// On Windows the native host is launched through a batch file.
		return Constantes.TRT3SIGNER_BAT;
	}
	
	
	/**
	 * (non-Javadoc)
	 * @see br.jus.trt3.installer.Installer#getTrt3SignerUpdaterBIN()
	 */
	@Override
	protected String getTrt3SignerUpdaterBIN(){
		return Constantes.TRT3SIGNER_UPDATER_BAT;
	}
    
}
