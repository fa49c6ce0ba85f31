/*
 * Holds a single shared string constant, read statically, that names a web context.
 */
package br.jus.trt3.service.util;

public class Constantes
{

	public static final String CONTEXTO_WEB_ASSINADOR_SERVER = "assinador-trt3";

	
}
