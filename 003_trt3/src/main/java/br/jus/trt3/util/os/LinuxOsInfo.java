package br.jus.trt3.util.os;

import java.io.File;

/**
 * This variant is chosen by getInstance when SystemUtils reports Linux.
 */
public class LinuxOsInfo extends OperatingSystemInfo {

	/* (non-Javadoc)
	 * @see br.jus.trt3.util.os.OperatingSystemInfo#getFirefoxProfilesHome()
	 */
	@Override
	public File getFirefoxProfilesHome() {
		//TODO: confirmar o path do Linux
		return null;
	}

}
