/*
 * Kinds of inter-instance notification, each with a default timeout. All three use 5 * 60 * 1000 =
 * 300000 ms, five minutes.
 */
package br.jus.trt3.instancemanager.model;

public enum NotifyInstanceType {
	CONFIGURATION_CHANGED(5 * 60 * 1000),
	SIGN_TIMEOUT_EXCEEDED(5 * 60 * 1000),
	UPDATE_NEEDED(5 * 60 * 1000);
	
	
	private int defaultTimeoutInMillis;
	
	private NotifyInstanceType(int defaultTimeoutInMillis) {
		this.defaultTimeoutInMillis = defaultTimeoutInMillis;
	}
	
	public int getDefaultTimeoutInMillis() {
		return defaultTimeoutInMillis;
	}
}
