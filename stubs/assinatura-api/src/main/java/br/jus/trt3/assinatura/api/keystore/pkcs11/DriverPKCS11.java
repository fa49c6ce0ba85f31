// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.keystore.pkcs11;

import java.io.File;

/** Biblioteca (driver) PKCS#11 indicada pelo caminho. */
public class DriverPKCS11
{
	private final String path;

	public DriverPKCS11( String path )
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}

	/** Verdadeiro se o arquivo existe. */
	public boolean isPresent()
	{
		return path != null && new File( path ).isFile();
	}

	@Override
	public String toString()
	{
		return path + ( isPresent() ? "" : " (ausente)" );
	}
}
