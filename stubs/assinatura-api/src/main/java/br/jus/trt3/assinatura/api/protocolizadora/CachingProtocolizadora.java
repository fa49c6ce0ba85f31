// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api.protocolizadora;

import java.util.Calendar;

/**
 * Guarda a diferença entre a data da protocolizadora embrulhada e o relógio local: depois da primeira consulta, a data
 * atual é o relógio local mais essa diferença, consultada de novo a cada {@link #VALIDADE_MS}. Os carimbos são sempre
 * pedidos à embrulhada.
 */
public class CachingProtocolizadora implements Protocolizadora
{
	/** Tempo em que a diferença guardada vale: 10 minutos. */
	public static final long VALIDADE_MS = 10 * 60 * 1000L;

	private final Protocolizadora protocolizadora;

	private long diferenca;

	private long consultadaEm = -1;

	public CachingProtocolizadora( Protocolizadora protocolizadora )
	{
		this.protocolizadora = protocolizadora;
	}

	@Override
	public synchronized Calendar getDataAtual() throws CarimboDeTempoException
	{
		long local = System.currentTimeMillis();
		if( consultadaEm < 0 || local - consultadaEm > VALIDADE_MS || local < consultadaEm )
		{
			Calendar remota = protocolizadora.getDataAtual();
			local = System.currentTimeMillis();
			diferenca = remota.getTimeInMillis() - local;
			consultadaEm = local;
		}
		Calendar agora = Calendar.getInstance();
		agora.setTimeInMillis( local + diferenca );
		return agora;
	}

	@Override
	public byte[] carimbaAssinatura( byte[] assinatura ) throws CarimboDeTempoException
	{
		return protocolizadora.carimbaAssinatura( assinatura );
	}
}
