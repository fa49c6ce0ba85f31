/*
 * Windows variant of the OS info, locating Firefox profiles from the user's APPDATA folder.
 */
package br.jus.trt3.util.os;

import java.io.File;

public class WindowsOSInfo extends OperatingSystemInfo {

	/* (non-Javadoc)
	 * @see br.jus.trt3.util.os.OperatingSystemInfo#getFirefoxProfilesHome()
	 */
	@Override
	public File getFirefoxProfilesHome() {
		String appdata = System.getenv("APPDATA");		
		// Builds APPDATA\Mozilla\Firefox\Profiles with the platform separator.
		String path = appdata + File.separator + "Mozilla" + File.separator + "Firefox" + File.separator + "Profiles";
		return new File(path);
	}

}
