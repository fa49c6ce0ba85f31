package br.jus.trt3.assinatura.custom;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.AssinaturaDigitalService;
import br.jus.trt3.assinatura.api.PacoteAssinaturas;
import br.jus.trt3.assinatura.api.Status;
import br.jus.trt3.assinatura.api.ValidadorFormato;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for format validators. Subclasses supply the three-argument validation and analysis, and
 * this class fills in the reference date.
 */
public abstract class AbstractValidadorFormato implements ValidadorFormato
{

	private static Log log = LogFactory.getLog( AbstractValidadorFormato.class );

	protected AssinaturaDigitalService service;

	public AbstractValidadorFormato( AssinaturaDigitalService service )
	{
		this.service = service;
	}

	/**
	 * Implementação padrão uqe usa o método getDataAtual() de service para obter a data do servidor.
	 * @param dadoAssinado
	 * @param assinatura
	 * @throws AssinaturaDigitalException
	 */
    public Status validaAssinatura( byte[] dadoAssinado, byte[] assinatura ) throws AssinaturaDigitalException
    {

        Date dataReferencia = null;

        try
        {
            // If the service cannot give the server date, validation still runs on the host clock
            // instead of failing.
            dataReferencia = service.getDataAtual();
        }
        catch ( Exception e )
        {
            log.error( "Não foi possível obter data do servidor de cache. Ignorando... Será usada data atual do host: "+ e.getMessage(), e );
            dataReferencia = Calendar.getInstance().getTime();
        }

        return this.validaAssinatura( dadoAssinado, assinatura, dataReferencia );

    }

    /**
     * Método que realiza a validação. Deve ser implementado por extensões da classe.
     * @param dadoAssinado
     * @param assinatura
     * @param dataReferencia
     * @return
     * @throws AssinaturaDigitalException
     */
	public abstract Status validaAssinatura( byte[] dadoAssinado, byte[] assinatura, Date dataReferencia ) throws AssinaturaDigitalException;

	/**
	 * Implementação padrão
	 */
    public PacoteAssinaturas analisaAssinatura( byte[] dadoAssinado, byte[] assinatura ) throws AssinaturaDigitalException
    {
	    // A null reference date is passed on, so subclass analysis must accept null.
	    return this.analisaAssinatura( dadoAssinado, assinatura, null );
    }

	/**
	 * Método que realiza a análise. Deve ser implementado por extensões da classe.
	 * @param dadoAssinado
	 * @param assinatura
	 * @param dataReferencia
	 * @return
	 * @throws AssinaturaDigitalException
	 */
    public abstract PacoteAssinaturas analisaAssinatura( byte[] dadoAssinado, byte[] assinatura, Date dataReferencia ) throws AssinaturaDigitalException;

}
