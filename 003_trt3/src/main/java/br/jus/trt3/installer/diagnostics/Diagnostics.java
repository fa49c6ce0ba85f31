package br.jus.trt3.installer.diagnostics;

import java.io.File;
import java.io.IOException;

import org.tinylog.Logger;

/**
 * Classe que representa o diagnóstico do sistema para rodar o assinador.
 */
public class Diagnostics {

	/**
	 * Enum para indicar diferentes situações possíveis do diagnóstico do sistema.
	 */
	public enum DiagnosticStatus {
		OK, FALHA, FALHA_CRITICA;
	}

	private SystemInfo systemInfo = null;
	
	
	private static Diagnostics instance;

	/**
	 * Construtor da classe.
	 */
	private Diagnostics() {
	}

	/**
	 * Returns the shared Diagnostics, creating it on the first call.
	 */
	public static Diagnostics getInstance() {
		if (instance == null) {
			instance = new Diagnostics();
		}
		return instance;
	}

	/**
	 * Built on the first call and reused afterwards, so later changes to the environment are not
	 * picked up.
	 */
	public SystemInfo getSystemInfo() {
		if (systemInfo == null) {
			systemInfo = new SystemInfo();
		}
		return systemInfo;
	}



	/**
	 * Método que verifica se o diretório trt3signer é gravável.
	 * 
	 * @return Verdadeiro se foi possível escrever no diretório.
	 */
	public boolean rootDirTrt3SignerIsWritetable() {
		File dir = new File(getSystemInfo().getTrt3SignerDir());
		// The probe file goes straight into the signer directory, so writability is checked by
		// actually creating a file there.
		File diagnostic = new File(dir.getAbsolutePath() + File.separator + "diagnostic.teste");

		try {
			// createNewFile returns false if diagnostic.teste already exists, so a leftover probe
			// file also makes this method report false.
			if (diagnostic.createNewFile()) {
				if (diagnostic.delete()) {
					return true;
				} else {
					throw new RuntimeException("Não foi possível deletar o arquivo de diagnóstico. "
							+ "Falha ao escrever no diretório.");
				}
			}
			throw new RuntimeException("Retorno createNewFile é false.");
		} catch (IOException | RuntimeException e) {
			Logger.error("Não é possível escrever no diretório {} .", dir.getAbsoluteFile());
			Logger.error(e);
			return false;
		}
	}

	public String workDir() {
		return System.getProperty("user.dir");
	}

	/**
	 * Diagnóstico da instalação e do ambiente atual. Ainda não implementado.
	 * 
	 * @return Status do diagnóstico (atualmente sempre null).
	 */
	public DiagnosticStatus diagnosticarInstalacao() {
		return null;
	}
}
