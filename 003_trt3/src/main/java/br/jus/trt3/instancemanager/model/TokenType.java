/*
 * Token kinds with default timeouts in milliseconds, e.g. COORDINATOR 24*60*60*1000 = 86400000
 * (one day) and CHANGE_CONFIGURATION 30000.
 */
package br.jus.trt3.instancemanager.model;

public enum TokenType {
	COORDINATOR(24 * 60 * 60 * 1000),
	CHANGE_CONFIGURATION(30 * 1000),
	SIGN(5 * 60 * 1000),
	CERTIFICATES_LIST(2 * 60 * 1000),
	UPDATE_NATIVE(5 * 60 * 1000);
	
	
	private int defaultTimeoutInMillis;
	
	private TokenType(int defaultTimeoutInMillis) {
		this.defaultTimeoutInMillis = defaultTimeoutInMillis;
	}
	
	public int getDefaultTimeoutInMillis() {
		return defaultTimeoutInMillis;
	}
}
