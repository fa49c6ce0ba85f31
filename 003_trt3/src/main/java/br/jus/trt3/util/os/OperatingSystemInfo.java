package br.jus.trt3.util.os;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.tinylog.Logger;

/**
 * Informacoes com auxilio no acesso a recursos específicos do sistema.
 *
 */
public abstract class OperatingSystemInfo {
	public static final String NATIVE_DIR = "native";
	public static final String ASSINADOR_DIR = "assinador";
	
	public enum OperatingSystemType {
		WINDOWS, MAC, LINUX
	};
	
	private final OperatingSystemType osType;
	
	/**
	 * Constructing any subclass creates ~/assinador/native/temp as a side effect.
	 */
	protected OperatingSystemInfo() {
		// create working directory
		if (!this.getWorkDir().exists()) {
			this.getWorkDir().mkdirs();
		}
		
		// Both Mac checks map to MAC. Any other OS leaves osType null, so callers of getOsType
		// must handle null.
		if (SystemUtils.IS_OS_WINDOWS) {
			osType = OperatingSystemType.WINDOWS;
		} else if (SystemUtils.IS_OS_MAC_OSX) {
			osType = OperatingSystemType.MAC;
		} else if (SystemUtils.IS_OS_MAC) {
			osType = OperatingSystemType.MAC;
		} else if (SystemUtils.IS_OS_LINUX) {
			osType = OperatingSystemType.LINUX;
		} else {
			osType = null;
		}
	}
	
	public OperatingSystemType getOsType() {
		return osType;
	}

	/**
	 * Retorna uma instância de OperationSystemInfo adequada para o SO atual
	 * 
	 * @return
	 */
	public static OperatingSystemInfo getInstance() {
		// Only Windows, Mac OS X and Linux get an instance. Any other OS yields null.
		if (SystemUtils.IS_OS_WINDOWS) {
			return new WindowsOSInfo();
		} else if (SystemUtils.IS_OS_MAC_OSX) {
			return new MacOsInfo();
		} else if (SystemUtils.IS_OS_LINUX) {
			return new LinuxOsInfo();
		}

		return null;
	}

	/**
	 * HOME do usuário.
	 * 
	 * @return
	 */
	public File getUserHome() {
		String userHome = System.getProperty("user.home");
		return new File(userHome);
	}

	/**
	 * HOME do Firefox
	 * 
	 * @return
	 */
	public abstract File getFirefoxProfilesHome();

	/**
	 * Lista de profiles dentro do HOME do Firefox
	 * 
	 * @return
	 */
	public File[] getFirefoxProfileList() {
		// Requires getFirefoxProfilesHome to return an existing directory, because listFiles
		// returns null otherwise. Plain files inside it are skipped.
		File firefoxProfileHome = this.getFirefoxProfilesHome();
		File[] listFiles = firefoxProfileHome.listFiles();
		List<File> profiles = new ArrayList<File>();
		for (File f : listFiles) {
			if (f.isDirectory()) {
				profiles.add(f);
			}
		}

		return profiles.toArray(new File[profiles.size()]);
	}

	/**
	 * Diretorio raiz do aplicativo de assinatura no TRT
	 * 
	 * @return
	 */
	public File getRootTrt3SignerDir() {
		// create default shodo directory
		File nativeShodoDir = new File(getUserHome() + File.separator + ASSINADOR_DIR);
		// Each directory getter calls mkdirs on every call and does not check the result. A
		// returned directory may therefore still be missing if creation failed.
		if (!nativeShodoDir.exists()) {
			nativeShodoDir.mkdirs();
		}
		return nativeShodoDir;
	}

	/**
	 * Diretorio onde será colocado o executável e libs nativas
	 * 
	 * @return
	 */
	public File getNativeTrt3SignerDir() {
		// create default shodo directory
		File nativeShodoDir = new File(getUserHome() + File.separator + ASSINADOR_DIR + File.separator + NATIVE_DIR);
		if (!nativeShodoDir.exists()) {
			nativeShodoDir.mkdirs();
		}
		return nativeShodoDir;
	}

	/**
	 * Diretorio onde são instalados os dados e configurações usados pelo usuário.
	 * 
	 * @return
	 */
	public File getWorkDir() {
		// create default shodo directory
		File workDir = new File(getUserHome() + File.separator + ASSINADOR_DIR + File.separator + NATIVE_DIR
				+ File.separator + "temp");
		if (!workDir.exists()) {
			workDir.mkdirs();
		}
		return workDir;
	}

	/**
	 * Nome do sistema operacional
	 * 
	 * @return
	 */
	public String getName() {
		return System.getProperty("os.name");
	}

	/**
	 * É um SO 64 bits?
	 * 
	 * @return
	 */
	public boolean is64Bit() {
		// On Windows, a set ProgramFiles(x86) variable marks a 64-bit system. Elsewhere the first
		// line of "uname -m" must contain "64": x86_64 or aarch64 give true, and i686 gives false.
		// A read failure logs a warning and returns false.
		if (SystemUtils.IS_OS_WINDOWS) {
			return (System.getenv("ProgramFiles(x86)") != null);
		} else {
			// maquina linux/mac (provavelmente)
			try {
				InputStream is = Runtime.getRuntime().exec("uname -m").getInputStream();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				String retorno = br.readLine();
				try {
					is.close();
					br.close();
				} catch (Exception e) {
				}
				return ((retorno != null) && (retorno.indexOf("64") != -1));
			} catch (IOException e) {
				Logger.warn("Nao foi possivel ler a arquitetura do sistema operacional", e);
				return false;
			}
		}
	}
}
