/*
 * Holds one certificate's details as plain strings (subject, issuer, expiration, subject DN), plus
 * a validation status and a free-text note. Each field is set through the constructor or a setter,
 * and nothing here checks or parses the values.
 */
package br.jus.trt3.service.assinatura.util.bean;

public class Certificado
{
	protected String subject;
	protected String issuer;
	protected String expiration;
	private String subjectDN;
	private ValidationStatus valid;
	private String validationInfo;

	public static enum ValidationStatus {
		UNKNOWN, VALID, INVALID
	}

	/**
	 * Construtor
	 */
	public Certificado(String subject, String issuer, String expiration,
			String subjectDN)
	{
		this.subject = subject;
		this.issuer = issuer;
		this.expiration = expiration;
		this.subjectDN = subjectDN;
		// The status starts as UNKNOWN until a caller invokes setValid, and validationInfo stays
		// null until it is set.
		this.valid = ValidationStatus.UNKNOWN;
	}

	public String getSubject()
	{
		return subject;
	}

	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	public String getIssuer()
	{
		return issuer;
	}

	public void setIssuer(String issuer)
	{
		this.issuer = issuer;
	}

	public String getExpiration()
	{
		return expiration;
	}

	public void setExpiration(String expiration)
	{
		this.expiration = expiration;
	}

	public String getSubjectDN()
	{
		return subjectDN;
	}

	public void setSubjectDN(String subjectDN)
	{
		this.subjectDN = subjectDN;
	}

	/**
	 * Returns the three-state enum rather than a boolean, so callers must compare the result
	 * against VALID.
	 */
	public ValidationStatus isValid()
	{
		return valid;
	}

	public void setValid(ValidationStatus valid)
	{
		this.valid = valid;
	}

	public String getValidationInfo()
	{
		return validationInfo;
	}

	public void setValidationInfo(String validationInfo)
	{
		this.validationInfo = validationInfo;
	}
}
