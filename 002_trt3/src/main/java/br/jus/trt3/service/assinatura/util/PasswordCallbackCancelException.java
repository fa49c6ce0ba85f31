/*
 * Unchecked, messageless exception that assinaConteudo rethrows when PIN entry is cancelled.
 */
package br.jus.trt3.service.assinatura.util;

public class PasswordCallbackCancelException extends RuntimeException {
}
