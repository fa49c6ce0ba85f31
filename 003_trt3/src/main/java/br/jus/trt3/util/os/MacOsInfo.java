/*
 * Mac variant of the OS info; it gives no Firefox profiles directory and returns null.
 */
package br.jus.trt3.util.os;

import java.io.File;

public class MacOsInfo extends OperatingSystemInfo {

	/* (non-Javadoc)
	 * @see br.jus.trt3.util.os.OperatingSystemInfo#getFirefoxProfilesHome()
	 */
	@Override
	public File getFirefoxProfilesHome() {
		return null;
	}

}
