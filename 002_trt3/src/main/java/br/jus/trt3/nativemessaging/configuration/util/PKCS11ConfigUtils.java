/*
 * Keeps two PKCS#11 key stores and turns each store's drivers into DriverPkcs11Info entries. The
 * default store is for the system drivers, and the custom store is for the driver paths in the
 * user's configuration. The single instance registers as an observer of ConfigurationFacade, so
 * each notification from it rebuilds the custom store. The default store is a static field that
 * only getSystemDriversPkcs11 fills, so getKeyStorePKCS11Default returns null until that method
 * has run.
 */
package br.jus.trt3.nativemessaging.configuration.util;

import br.jus.trt3.assinatura.api.keystore.KeyStorePKCS11;
import br.jus.trt3.assinatura.api.keystore.PKCS11KeyStoreException;
import br.jus.trt3.assinatura.api.keystore.pkcs11.DriverPKCS11;
import br.jus.trt3.nativemessaging.configuration.ConfigurationFacade;
import br.jus.trt3.nativemessaging.configuration.DriverPkcs11Info;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.tinylog.Logger;

/**
 * Classe singleton responsável por disponibilizar os drivers do sistema </br> e
 * os drivers definidos pelo usuário em sua configuração
 * 
 *
 */
public class PKCS11ConfigUtils implements Observer{

	
	private static PKCS11ConfigUtils INSTANCE;

	protected static KeyStorePKCS11 defaultKeyStorePKCS11;

	protected KeyStorePKCS11 customKeyStorePKCS11;
	
	private PKCS11ConfigUtils() {
		ConfigurationFacade.getInstance().addObserver(this);
		// Calling update directly builds the custom store at once, instead of waiting for the
		// first configuration change.
		update(ConfigurationFacade.getInstance(), null);
	}

	public static PKCS11ConfigUtils getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new PKCS11ConfigUtils();
		}
		return INSTANCE;
	}

	/**
	 * Retorna a instância do KeyStorepersonalizada. Ou seja, uma instancia da
	 * keystore baseado nos drivers pkcs11 informados pelo usuário
	 */
	public KeyStorePKCS11 getKeyStorePKCS11Personalizado() {
		return customKeyStorePKCS11;
	}

	/**
	 * Retorna a instância da KeyStore padrão. Ou seja, uma instancia da
	 * keystore baseado nos drivers pkcs11 "DO SISTEMA"
	 */
	public KeyStorePKCS11 getKeyStorePKCS11Default() {
		return defaultKeyStorePKCS11;
	}

	/**
	 * Retorna a lista de drivers do sistema
	 */
	public static List<DriverPkcs11Info> getSystemDriversPkcs11() {

		try {
			// A new store is built on every call and replaces the shared default; on
			// PKCS11KeyStoreException it becomes null and an empty list is returned.
			defaultKeyStorePKCS11 = new KeyStorePKCS11();

		} catch (PKCS11KeyStoreException e) {
			Logger.debug(e);
			defaultKeyStorePKCS11 = null;
		}
		List<DriverPkcs11Info> listaDriversPkcsInfo = new ArrayList<>();
		if (defaultKeyStorePKCS11 == null) {
			return listaDriversPkcsInfo;
		}
		List<DriverPKCS11> driversPresentes = defaultKeyStorePKCS11.getDrivers();
		for (DriverPKCS11 driverPKCS11 : driversPresentes) {
			DriverPkcs11Info info = new DriverPkcs11Info();
			File file = new File(driverPKCS11.getPath());
			// getAbsolutePath resolves a relative driver path against the process working
			// directory, so every listed path is absolute.
			info.setPath(file.getAbsolutePath());
			info.setPresent(driverPKCS11.isPresent());
			info.setSystem(true);
			listaDriversPkcsInfo.add(info);
		}
		return listaDriversPkcsInfo;
	}

	/**
	 * Retorna a lista de drivers definidos pelo usuário
	 */
	public List<DriverPkcs11Info> getUserDriversPkcs11() {
		List<DriverPkcs11Info> listaDriversPkcsInfo = new ArrayList<>();
		// Null after the last update failed, which gives an empty list.
		if (customKeyStorePKCS11 == null) {
			return listaDriversPkcsInfo;
		}
		List<DriverPKCS11> driversPersonalizados = customKeyStorePKCS11
				.getDriversPersonalizados();
		for (DriverPKCS11 driverPKCS11 : driversPersonalizados) {
			DriverPkcs11Info info = new DriverPkcs11Info();
			File file = new File(driverPKCS11.getPath());
			info.setPath(file.getAbsolutePath());
			info.setPresent(driverPKCS11.isPresent());
			info.setSystem(false);
			listaDriversPkcsInfo.add(info);
		}
		return listaDriversPkcsInfo;
	}


	@Override
	public void update(Observable observable, Object arg) {
		// Notifications from any other Observable are ignored.
		if (observable instanceof ConfigurationFacade) { 
			try {
				customKeyStorePKCS11 = new KeyStorePKCS11();
				ConfigurationFacade configurationFacade = ConfigurationFacade.getInstance();
				List<DriverPkcs11Info> userPKCS11DriversList = configurationFacade.getConfiguration().getUserPKCS11DriversList();
				List<String> listaPathsPKCS11 = new ArrayList<>();
				for (DriverPkcs11Info driverPkcs11Info : userPKCS11DriversList) {
					listaPathsPKCS11.add(driverPkcs11Info.getPath());
				}
				
				// Only the path of each configured entry is passed on; its present and system
				// flags are not used here.
				customKeyStorePKCS11.setDriversPersonalizados(listaPathsPKCS11);
			} catch (PKCS11KeyStoreException e) {
				Logger.debug(e);
				customKeyStorePKCS11 = null;
			}


		}
		
	}
	

}
