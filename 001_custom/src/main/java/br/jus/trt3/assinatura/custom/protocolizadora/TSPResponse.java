package br.jus.trt3.assinatura.custom.protocolizadora;

import java.util.Calendar;

/**
 * Resposta de uma ACT (RFC 3161) já decodificada: a resposta inteira, o carimbo (TimeStampToken), o status e a data
 * do carimbo.
 */
public class TSPResponse
{
	private byte[] encoded;
	private byte[] encodedTimeStampToken;
	private TSPResponseStatus status;
	private String statusString;
	private Calendar timestamp;
	private String timestampString;

	/**
	 * Only GRANTED and GRANTED_WITH_MODS carry a timestamp token.
	 */
	public boolean isOk()
	{
		return status == TSPResponseStatus.GRANTED || status == TSPResponseStatus.GRANTED_WITH_MODS;
	}

	public void setEncoded(byte[] encoded)
	{
		this.encoded = encoded;
	}

	public byte[] getEncodedTimeStampToken()
	{
		return encodedTimeStampToken;
	}

	public void setEncodedTimeStampToken(byte[] encodedTimeStampToken)
	{
		this.encodedTimeStampToken = encodedTimeStampToken;
	}

	public TSPResponseStatus getStatus()
	{
		return status;
	}

	public void setStatus(TSPResponseStatus status)
	{
		this.status = status;
	}

	public String getStatusString()
	{
		return statusString;
	}

	public void setStatusString(String statusString)
	{
		this.statusString = statusString;
	}

	public Calendar getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Calendar timestamp)
	{
		this.timestamp = timestamp;
	}

	public void setTimestampString(String timestampString)
	{
		this.timestampString = timestampString;
	}
}
