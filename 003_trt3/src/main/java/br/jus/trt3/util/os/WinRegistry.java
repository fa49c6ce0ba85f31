package br.jus.trt3.util.os;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.tinylog.Logger;

/**
 * Classe Utilitária para atualizar as chaves de Registro do Windows
 * 
 * 
 */
public class WinRegistry {

	/**
	 * Each root maps to the short prefix reg accepts, so HKEY_CURRENT_USER with "Software\X"
	 * becomes "HKCU\Software\X".
	 */
	public static enum HKEY {
		HKEY_CURRENT_USER("HKCU"), HKEY_LOCAL_MACHINE("HKLM");
		
		private String hkey;
		
		HKEY(String hkey) {
			this.hkey = hkey;
		}
		
		public String getHkey() {
			return hkey;
		}
	};
	
	/**
	 * Adiciona uma entrada no registro do Windows
	 * 
	 * @param hkey
	 * @param location
	 *            caminho da chave
	 * @param key
	 *            valor a ser alterado
	 * @param value
	 *            valor do atributo
	 * @return
	 */
	public static final boolean addRegistry(HKEY hkey, String location, String key, String value) {
		// A null or empty key becomes "" so that reg writes the key's unnamed default value. The
		// /f switch overwrites without prompting.
		try {
			location = hkey.getHkey() + "\\" + location;
			if (key == null || "".equals(key)) {
				key = "\"\"";
			}
			
			String command = "reg add \"" + location + "\" /v " + key + " /t REG_SZ /d \"" + value + "\" /f";
			Process process = Runtime.getRuntime().exec(command);
			
			// Returns true only if reg exits with 0 within two seconds. A slower process is killed
			// and reported as failure, and any exception also gives false.
			boolean result = process.waitFor(2, TimeUnit.SECONDS);
			if(result && process.exitValue() == 0) {
				return true;
			} else {
				try {
					process.destroyForcibly();
				} catch (Exception e) {
					Logger.debug(e);
				}
				return false;
			}
				
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Deleta uma entrada no registro do Windows.
	 * 
	 * @param hkey
	 * @param location
	 * @return
	 */
	public static final boolean deleteRegistry(HKEY hkey, String location) {
		try {
			location = hkey.getHkey() + "\\" + location;
			
			// Without /v the whole key, with its values, is deleted. The /f switch skips the
			// confirmation prompt.
			String command = "reg delete \"" + location + "\" /f ";
			Process process = Runtime.getRuntime().exec(command);
			
			boolean result = process.waitFor(2, TimeUnit.SECONDS);
			if(result && process.exitValue() == 0) {
				return true;
			} else {
				try {
					process.destroyForcibly();
				} catch (Exception e) {
					Logger.debug(e);
				} 
				return false;
			}
				
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Remove a chave definida
	 * 
	 * @param hkey
	 * @param location
	 * @param key
	 * @return
	 */
	public static final boolean deleteRegistry(HKEY hkey, String location, String key) {
		try {
			location = hkey.getHkey() + "\\" + location;
			if (key == null || "".equals(key)) {
				key = "\"\"";
			}
			
			// With /v only the named value is removed. An empty name targets the default value.
			String command = "reg delete \"" + location + "\" /v " + key + " /f ";
			Process process = Runtime.getRuntime().exec(command);
			
			boolean result = process.waitFor(2, TimeUnit.SECONDS);
			if(result && process.exitValue() == 0) {
				return true;
			} else {
				try {
					process.destroyForcibly();
				} catch (Exception e) {
					Logger.debug(e);
				}  
				return false;
			}
				
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Lê uma chave do registro
	 * 
	 * @param hkey
	 * @param location
	 *            caminho da chave
	 * @param key
	 *            valor a ser alterado
	 * @return
	 */
	public static final String readRegistry(HKEY hkey, String location, String key) {
		try {
			location = hkey.getHkey() + "\\" + location;
			if (key == null || "".equals(key)) {
				key = "\"\"";
			}

			String command = "reg query \"" + location + "\" /v " + key;
			Process process = Runtime.getRuntime().exec(command);

			boolean result = process.waitFor(2, TimeUnit.SECONDS);
			if (result && process.exitValue() == 0) {
				// FIXME: colocar saída padrão para UTF-8
				InputStream is = process.getInputStream();
				StringBuilder sw = new StringBuilder();
				try {
					int c;
					while ((c = is.read()) != -1)
						sw.append((char) c);
				} catch (IOException e) {
				}
				String output = sw.toString();

				// Takes the text after the first REG_SZ, skipping spaces and tabs, up to the line
				// end. For example, "    Path    REG_SZ    C:\x" yields "C:\x". Values of any
				// other type return null.
				int i = output.indexOf("REG_SZ");
				if (i == -1) {
					return null;
				}
				sw = new StringBuilder();
				i += 6; // skip REG_SZ
				// skip spaces or tabs
				for (; i <= output.length(); i++) {
					char c = output.charAt(i);
					if (c != ' ' && c != '\t')
						break;
				}
				// take everything until end of line
				for (; i <= output.length(); i++) {
					char c = output.charAt(i);
					if (c == '\r' || c == '\n')
						break;
					sw.append(c);
				}
				String resultado = sw.toString();
				// Only the Portuguese wording of reg's empty-value text is mapped to null. Other
				// locales return that text as the value.
				if (resultado.startsWith("(valor n")) {
					// o valor não existe
					resultado = null;
				}
				return resultado;
			} else {
				try {
					process.destroyForcibly();
				} catch (Exception e) {
					Logger.debug(e);
				}  
				return null;
			}

		} catch (Exception e) {
			return null;
		}
	}
}
