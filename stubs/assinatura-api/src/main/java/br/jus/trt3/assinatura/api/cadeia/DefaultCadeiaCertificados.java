// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.cadeia;

import br.jus.trt3.assinatura.api.Certificado;
import br.jus.trt3.assinatura.api.DefaultStatus;
import br.jus.trt3.assinatura.api.Status;

import java.util.List;

/** Cadeia montada pelo gerenciador: válida (status) exatamente quando completa. */
public class DefaultCadeiaCertificados implements CadeiaCertificados
{
	private final List< Certificado > certificados;

	private final FonteCadeiaCertificados fonte;

	private final boolean completa;

	private Status status;

	public DefaultCadeiaCertificados( List< Certificado > certificados, FonteCadeiaCertificados fonte )
	{
		this.certificados = certificados;
		this.fonte = fonte;
		Certificado ultimo = certificados.get( certificados.size() - 1 );
		this.completa = ultimo.isAutoAssinado();
		this.status = completa ? new DefaultStatus( true, "Cadeia completa" )
				: new DefaultStatus( false, "Cadeia incompleta: emissor não encontrado: " + ultimo.getEmissorDN() );
	}

	@Override
	public Status getStatus()
	{
		return status;
	}

	@Override
	public void setStatus( Status status )
	{
		this.status = status;
	}

	@Override
	public boolean isCompleta()
	{
		return completa;
	}

	@Override
	public List< Certificado > getCertificados()
	{
		return certificados;
	}

	@Override
	public Certificado getCertificado( String subjectDN )
	{
		for( Certificado c : certificados )
		{
			if( c.getSubjectDN().equals( subjectDN ) )
			{
				return c;
			}
		}
		return null;
	}

	@Override
	public FonteCadeiaCertificados getFonte()
	{
		return fonte;
	}
}
