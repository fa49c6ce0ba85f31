package br.jus.trt3.util.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.tinylog.Logger;

/**
 * Utils para versionamento entre extension e aplicacao nativa.
 * 
 * 
 */
public class VersionUtil {

	/**
	 * Obtém a versão da aplicação nativa a partir da versão de implementação do jar.
	 * 
	 * @return
	 */
	public static String getNativeVersion() {
		String version = "0.0.2";

		// Reads Implementation-Version from the package manifest. When the package has none, it
		// loads /META-INF/MANIFEST.MF as properties instead.
		String textVersion = VersionUtil.class.getPackage().getImplementationVersion();
		if (textVersion == null) {
			/**
			 * Caso a versao não esteja no manifesto vamos usar get Resource ao invés.
			 */
			Properties prop = new Properties();
			try (InputStream manifesto = VersionUtil.class.getResourceAsStream("/META-INF/MANIFEST.MF")) {
				if (manifesto != null) {
					prop.load(manifesto);
				}
				textVersion = prop.getProperty("Implementation-Version");
			} catch (IOException e) {
				Logger.error(e);
			}
			
		}
		Logger.info("Versão obtida diretamente do JAR: " + textVersion);
		// Sem versão no manifesto fica a versão padrão acima.
		if (textVersion == null) {
			return version;
		}
		// Scans back from the first dot over the digits before it and keeps from the first of
		// them, so "1.2.0" stays whole and "build 12.3" gives "12.3". A version without a dot is
		// kept whole.
		int index = textVersion.indexOf(".");
		index--;
		while(index > 0 && Character.isDigit(textVersion.charAt(index - 1))) {
			//Vamos voltar até o caractere '-'
			index--;
		}
		
		version = textVersion.substring(Math.max(index, 0));
		
		Logger.info("Versão do Jar - versão nativa: " + version);
		return version;
	}
	

	/**
	 * Verifica se a versão da Extension é compatível com a versão da aplicação
	 * nativa
	 * 
	 * @param extensionVersion
	 * @param nativeVersion
	 */
	public static boolean isCompatibleVersion(String extensionVersion, String nativeVersion) {
		Logger.info("isCompatibleVersion ");
		Logger.info("Versão version Extension: " + extensionVersion);
		Logger.info("Versão version Extension: " + nativeVersion);
		
		// Null versions become empty strings, so two nulls compare equal and pass.
		if (extensionVersion == null)
			extensionVersion = "";

		if (nativeVersion == null)
			nativeVersion = "";

		if (extensionVersion.equals(nativeVersion)) {
			return true;
		}

		// Entries with a matching extension version are scanned in table order. An entry with an
		// empty native list returns false at once. For example, ("1.1.1", "1.2.0") gives true and
		// ("1.2.0", "1.1.1") gives false.
		List<VersaoCompativel> versoesCompativeis = VersaoCompativel.getVersoesCompativeis();
		for (VersaoCompativel versaoCompativel : versoesCompativeis) {
			if (versaoCompativel.getVersaoExtensao().equals(extensionVersion)) {
				List<String> versoesCompativeisAppNativa = versaoCompativel.getVersoesCompativeisAppNativa();
				
				if(versaoCompativel.getVersoesCompativeisAppNativa().size() > 0) {
					for (String version : versoesCompativeisAppNativa) {
						if (nativeVersion.equals(version)) {
							return true;
						}
					}
					//não casou nenhuma versão
				} else {
					return false;
				}
			}
		}
		return false;
	}

}
