/*
 * Supplies the macOS folders, relative to the user's home, where the inherited registration copies
 * the Firefox and Chrome native messaging manifests, with each path joined by File.separator.
 */
package br.jus.trt3.installer;

import java.io.File;

/**
 * Realiza a instalacao do trt3signer em sistemas operacionais Mac 
 */ 
public class InstallerMacOs extends InstallerLinuxAndMac { 
	@Override
	public String getRelativePathNativeMessagingHostFirefox(){
		return "Library"+File.separator+
				"Application Support"+File.separator+
				"Mozilla"+File.separator+
				"NativeMessagingHosts";
	}
	
	@Override
	public String getRelativePathNativeMessagingHostChrome() {
		return "Library"+File.separator+
				"Application Support"+File.separator+
				"Google"+File.separator+
				"Chrome"+File.separator+
				"NativeMessagingHosts";
	}  	
	
}
