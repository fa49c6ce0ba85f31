package br.jus.trt3.util.os;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

/**
 * Acesso ao registro do Windows pelos métodos nativos de java.util.prefs.WindowsPreferences
 * (somente no Windows; o jar precisa de Add-Opens java.prefs/java.util.prefs).
 */
public class PreferencesWinRegistry {

	private static final int KEY_READ = 0x20019;
	private static final int KEY_ALL_ACCESS = 0xf003f;
	private static final int REG_SUCCESS = 0;

	private static Method metodo(String nome, Class<?>... parametros) throws Exception {
		Method metodo = Preferences.userRoot().getClass().getDeclaredMethod(nome, parametros);
		metodo.setAccessible(true);
		return metodo;
	}

	private static Object chamar(String nome, Class<?>[] parametros, Object... argumentos) throws Exception {
		return metodo(nome, parametros).invoke(Preferences.userRoot(), argumentos);
	}

	/** Texto terminado em zero, como a API do registro espera. */
	private static byte[] cstr(String texto) {
		byte[] bytes = texto.getBytes(StandardCharsets.UTF_8);
		byte[] resultado = new byte[bytes.length + 1];
		System.arraycopy(bytes, 0, resultado, 0, bytes.length);
		return resultado;
	}

	private static long[] abrir(int hkey, String key, int acesso) throws Exception {
		return (long[]) chamar("WindowsRegOpenKey", new Class<?>[] { long.class, byte[].class, int.class },
				hkey & 0xFFFFFFFFL, cstr(key), acesso);
	}

	private static void fechar(long handle) throws Exception {
		chamar("WindowsRegCloseKey", new Class<?>[] { long.class }, handle);
	}

	/** Lê um valor REG_SZ; null quando a chave ou o valor não existem. */
	public static String readString(int hkey, String key, String valueName) throws Exception {
		long[] handle = abrir(hkey, key, KEY_READ);
		if (handle[1] != REG_SUCCESS) {
			return null;
		}
		try {
			byte[] valor = (byte[]) chamar("WindowsRegQueryValueEx", new Class<?>[] { long.class, byte[].class },
					handle[0], cstr(valueName));
			return valor == null ? null : new String(valor, StandardCharsets.UTF_8).replace("\0", "");
		} finally {
			fechar(handle[0]);
		}
	}

	/** Remove a chave; lança exceção quando o registro recusa. */
	public static void deleteKey(int hkey, String key) throws Exception {
		int retorno = (Integer) chamar("WindowsRegDeleteKey", new Class<?>[] { long.class, byte[].class },
				hkey & 0xFFFFFFFFL, cstr(key));
		if (retorno != REG_SUCCESS) {
			throw new IllegalStateException("Erro " + retorno + " ao remover a chave " + key);
		}
	}

	/** Grava um valor REG_SZ, criando a chave quando não existe. */
	public static void writeStringValue(int hkey, String key, String valueName, String value) throws Exception {
		long[] handle = (long[]) chamar("WindowsRegCreateKeyEx", new Class<?>[] { long.class, byte[].class },
				hkey & 0xFFFFFFFFL, cstr(key));
		if (handle[1] != REG_SUCCESS) {
			throw new IllegalStateException("Erro " + handle[1] + " ao criar a chave " + key);
		}
		fechar(handle[0]);
		handle = abrir(hkey, key, KEY_ALL_ACCESS);
		try {
			int retorno = (Integer) chamar("WindowsRegSetValueEx",
					new Class<?>[] { long.class, byte[].class, byte[].class }, handle[0], cstr(valueName), cstr(value));
			if (retorno != REG_SUCCESS) {
				throw new IllegalStateException("Erro " + retorno + " ao gravar o valor em " + key);
			}
		} finally {
			fechar(handle[0]);
		}
	}
}
