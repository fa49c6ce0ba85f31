package br.jus.trt3.installer;

import java.io.File;

/**
 * Realiza a instalacao do trt3signer em sistemas operacionais Linux 
 */ 
public class InstallerLinux extends InstallerLinuxAndMac { 
	/**
	 * Joined to the user home by the base class to form the per-user Firefox manifest directory.
	 */
	@Override
	public String getRelativePathNativeMessagingHostFirefox(){
		return ".mozilla"+File.separator+"native-messaging-hosts";
	}
	
	@Override
	public String getRelativePathNativeMessagingHostChrome() {
		return ".config"+File.separator+"google-chrome"+File.separator+"NativeMessagingHosts";
	}  	
	
}
