/*
 * Possible status values of a time-stamp response, from granted to warnings.
 */
package br.jus.trt3.assinatura.custom.protocolizadora;

public enum TSPResponseStatus {
	GRANTED, GRANTED_WITH_MODS, REJECTION, WAITING, REVOCATION_WARNING, REVOCATION, KEY_UPDATE_WARNING;
}
