/*
 * Kinds of file content told apart: unknown, PKCS#11 or PKCS#12.
 */
package br.jus.trt3.nativemessaging.messages;

public enum FileContentType {
    UNKNOWN,
    PKCS11,
    PKCS12
}
