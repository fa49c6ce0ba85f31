/*
 * Wraps an X.509 certificate and reads Brazilian ICP-Brasil data from its extensions with Bouncy
 * Castle ASN.1 parsing. Setting the certificate, including through the constructor, triggers
 * rebuildAtributos, which parses the otherName and rfc822Name entries of Subject Alternative Names
 * and caches them by OID in mapaDeAtributos. The personal, company and electoral getters only read
 * that cache. getTipo, the distribution point list, the mandatory extension check and getEmail
 * instead parse the certificate extensions again on each call.
 */
package br.jus.trt3.assinatura.custom;

import br.jus.trt3.assinatura.api.AssinaturaDigitalException;
import br.jus.trt3.assinatura.api.AtributoICPBrasil;
import br.jus.trt3.assinatura.api.DefaultCertificado;
import br.jus.trt3.assinatura.api.OIDAtributoICPBrasil;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.PolicyInformation;

public class Trt3Certificado
	extends DefaultCertificado
{

	private Log log = LogFactory.getLog( Trt3Certificado.class );

	/**
	 * Cache of parsed attributes keyed by OID, filled only by rebuildAtributos; when the same OID
	 * appears twice, the later entry overwrites the earlier one.
	 */
	protected Map< OIDAtributoICPBrasil, AtributoICPBrasil > mapaDeAtributos;

	public Trt3Certificado( X509Certificate x509Certificate )
	{
		super();

		// The map must exist before setX509Certificate runs, because the overridden setter
		// immediately calls rebuildAtributos, which clears and refills it.
		mapaDeAtributos = new HashMap< OIDAtributoICPBrasil, AtributoICPBrasil >();

		this.setX509Certificate( x509Certificate );
	}

	@Override
	public void setX509Certificate( X509Certificate x509Certificate )
	{
		super.setX509Certificate( x509Certificate );

		// Rebuilding on every set keeps the cache tied to the current certificate, so replacing
		// the certificate also replaces its attributes.
		this.rebuildAtributos();
	}

	protected void rebuildAtributos()
	{

		// Clearing first drops a previous certificate's attributes; if parsing fails midway, the
		// cache holds only what was collected before the error, never stale entries.
		mapaDeAtributos.clear();

		List< ? extends AtributoICPBrasil > atributos = this.getAtributosICPBrasil();

		for( AtributoICPBrasil atributo : atributos )
		{
			mapaDeAtributos.put( atributo.getOidAtributo(), atributo );
		}
	}

	/**
	 * Derives the type label from the second-to-last arc of the first certificate policy OID;
	 * returns null when no certificate is set.
	 */
	public String getTipo()
	{
		String tipoCertificado = null;
		if( this.getX509Certificate() != null )
		{
			String oidPolitica = null;
			byte[] valor = this.getX509Certificate().getExtensionValue( "2.5.29.32" );

			if( valor != null )
			{
				ASN1Sequence certificatePolicies = null;
				PolicyInformation policy = null;
				DEROctetString obj = (DEROctetString) DEROctetString.getInstance( valor );
				certificatePolicies = ASN1Sequence.getInstance( obj.getOctets() );
				// Only the first policy in the sequence is considered; any further policies are
				// ignored.
				policy = PolicyInformation.getInstance( certificatePolicies.getObjectAt( 0 ) );
				oidPolitica = policy.getPolicyIdentifier().getId();
			}

			// sem a extensão Certificate Policies, o tipo é desconhecido
			if( oidPolitica == null )
			{
				return "TIPO_DESCONHECIDO";
			}

			// Worked example: for policy OID 1.2.3.101.4, ultimoPonto is the dot before 4 and
			// penultimoPonto the dot before 101, so tipo is 101 and the result is S1; with a
			// single dot, penultimoPonto is -1 and the first arc is parsed.
			int ultimoPonto = oidPolitica.lastIndexOf( ".", oidPolitica.length() );
			int penultimoPonto = oidPolitica.lastIndexOf( ".", ultimoPonto - 1 );
			int tipo = Integer.parseInt( oidPolitica.substring( penultimoPonto + 1, ultimoPonto ) );

			switch( tipo )
			{
			case 1:
				return "A1";

			case 2:
				return "A2";

			case 3:
				return "A3";

			case 4:
				return "A4";

			case 101:
				return "S1";

			case 102:
				return "S2";

			case 103:
				return "S3";

			case 104:
				return "S4";

			// Any other arc value, including those between 4 and 101, gives the unknown label
			// rather than an error.
			default:
				return "TIPO_DESCONHECIDO";
			}
		}

		return tipoCertificado;
	}

	/**
	 * Retorna a data de nascimento, se disponível. Se não houver data de nascimento especificada no certificado, retorna
	 * <code>null</code>.
	 *
	 * @return {@link Date}
	 */
	public Date getDataNascimento()
	{

		Date dataNascimento = null;

		// Birth date, CPF, NIS and RG are fields added to one attribute by the titular PF branch
		// of getAtributosICPBrasil; each getter returns null when no attribute is cached under
		// OID_ATRIBUTO_ECPF.
		AtributoICPBrasil atributo = mapaDeAtributos.get( OIDAtributoICPBrasil.OID_ATRIBUTO_ECPF );

		if( null != atributo )
		{
			dataNascimento = (Date) atributo.getCampo( "Data de Nascimento" );
		}

		return dataNascimento;
	}

	@Override
	public boolean isECpf()
	{
		// A value that threw while being parsed never reaches the cache, so a malformed attribute
		// makes this false just like an absent one.
		return ( null != mapaDeAtributos.get( OIDAtributoICPBrasil.OID_ATRIBUTO_ECPF ) );
	}

	@Override
	public String getCpf()
	{
		String cpf = null;

		AtributoICPBrasil atributo = mapaDeAtributos.get( OIDAtributoICPBrasil.OID_ATRIBUTO_ECPF );

		if( null != atributo )
		{
			cpf = (String) atributo.getCampo( "CPF" );
		}

		return cpf;
	}

	public boolean isECnpj()
	{
		return ( null != mapaDeAtributos.get( OIDAtributoICPBrasil.OID_ATRIBUTO_ECNPJ ) );
	}

	public String getCnpj()
	{
		String cnpj = null;

		// The returned value is the whole string of the OID_ATRIBUTO_CNPJ entry, but only when an
		// OID_ATRIBUTO_ECNPJ entry is also cached; if either is missing the result is null.
		if( this.isECnpj() )
		{
			AtributoICPBrasil atributo = mapaDeAtributos.get( OIDAtributoICPBrasil.OID_ATRIBUTO_CNPJ );

			if( null != atributo )
			{
				cnpj = (String) atributo.getValor();
			}
		}

		return cnpj;
	}

	public String getNIS()
	{

		String nis = null;

		AtributoICPBrasil atributo = mapaDeAtributos.get( OIDAtributoICPBrasil.OID_ATRIBUTO_ECPF );

		if( null != atributo )
		{
			nis = (String) atributo.getCampo( "NIS" );
		}

		return nis;
	}

	public String getRG()
	{

		String rg = null;

		AtributoICPBrasil atributo = mapaDeAtributos.get( OIDAtributoICPBrasil.OID_ATRIBUTO_ECPF );

		if( null != atributo )
		{
			rg = (String) atributo.getCampo( "RG" );
		}

		return rg;
	}

	public String getNumeroTituloEleitor()
	{

		String titulo = null;

		// The electoral getters read fields added by the electoral branch of getAtributosICPBrasil
		// and return null when that attribute is not cached.
		AtributoICPBrasil atributo = mapaDeAtributos.get( OIDAtributoICPBrasil.OID_ATRIBUTO_JUSTICA_ELEITORAL );

		if( null != atributo )
		{
			titulo = (String) atributo.getCampo( "Titulo de eleitor" );
		}

		return titulo;
	}

	public String getZonaEleitoral()
	{

		String zona = null;

		AtributoICPBrasil atributo = mapaDeAtributos.get( OIDAtributoICPBrasil.OID_ATRIBUTO_JUSTICA_ELEITORAL );

		if( null != atributo )
		{
			zona = (String) atributo.getCampo( "Zona eleitoral" );
		}

		return zona;
	}

	public String getSessaoEleitoral()
	{

		String secao = null;

		AtributoICPBrasil atributo = mapaDeAtributos.get( OIDAtributoICPBrasil.OID_ATRIBUTO_JUSTICA_ELEITORAL );

		if( null != atributo )
		{
			secao = (String) atributo.getCampo( "Seção eleitoral" );
		}

		return secao;
	}

	public String getMunicipioEleitoral()
	{

		String municipio = null;

		AtributoICPBrasil atributo = mapaDeAtributos.get( OIDAtributoICPBrasil.OID_ATRIBUTO_JUSTICA_ELEITORAL );

		if( null != atributo )
		{
			// Município is only added when the value has at least two non-blank characters after
			// position 19, so this can be null even when the electoral attribute exists.
			municipio = (String) atributo.getCampo( "Município eleitoral" );
		}

		return municipio;
	}

	/**
	 * Collects only URI-form names from CRL Distribution Points; a missing certificate or
	 * extension yields an empty list, and any parsing failure is logged and rethrown as
	 * AssinaturaDigitalException.
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	public List< String > getPontosDeDistribuicaoLCR() throws AssinaturaDigitalException
	{

		List< String > pontosDeDistribuicaoLCR = new ArrayList< String >();

		if( null != this.getX509Certificate() )
		{

			byte[] valor = this.getX509Certificate().getExtensionValue( "2.5.29.31" );

			try
			{

				if( null != valor )
				{

					ASN1OctetString octs = ASN1OctetString.getInstance( valor );
					CRLDistPoint crlDistPoints = CRLDistPoint.getInstance( octs.getOctets() );
					DistributionPoint[] distPoints = crlDistPoints.getDistributionPoints();

					for( int i = 0; i < distPoints.length; i++ )
					{
						// A point whose name is not a GeneralNames, or that has no name, throws
						// here and lands in the catch below, discarding the URIs already
						// collected.
						GeneralName[] names = ( (GeneralNames) distPoints[i].getDistributionPoint().getName() ).getNames();

						for( int j = 0; j < names.length; j++ )
						{
							if( names[j].getTagNo() == GeneralName.uniformResourceIdentifier )
							{
								pontosDeDistribuicaoLCR.add( names[j].getName().toString() );
							}
						}
					}
				}

			}
			catch( Exception e )
			{
				log.warn( "Erro ao obter pontos de distribuição do certificado: " + e.getMessage() );
				throw new AssinaturaDigitalException( "Erro ao obter pontos de distribuição do certificado: " + e.getMessage(), e );
			}
		}

		return pontosDeDistribuicaoLCR;
	}

	/**
	 * Labels in the order of GeneralName tag numbers 0 to 8, used only to name unexpected tags in
	 * the getAtributosICPBrasil warning.
	 */
	private static String[] generalNameTags =
	{ "otherName", "rfc822Name", "dNSName", "x400Address", "directoryName", "ediPartyName", "uniformResourceIdentifier", "iPAddress", "registeredID" };

	private static Map< String, String[] > extensionNames;

	static
	{
		extensionNames = new HashMap< String, String[] >();

		extensionNames.put( "2.16.76.1.3.1", new String[] { "Titular PF", "" } );
		extensionNames.put( "2.16.76.1.3.2", new String[] { "Nome do Responsavel PJ", "" } );
		extensionNames.put( "2.16.76.1.3.3", new String[] { "CNPJ", "" } );
		extensionNames.put( "2.16.76.1.3.4", new String[] { "Responsavel PJ", "" } );
		extensionNames.put( "2.16.76.1.3.5", new String[] { "Titulo de Eleitor", "" } );
		extensionNames.put( "2.16.76.1.3.6", new String[] { "CEI INSS PF", "" } );
		extensionNames.put( "2.16.76.1.3.7", new String[] { "CEI INSS PJ", "" } );
		extensionNames.put( "2.16.76.1.3.8", new String[] { "Nome empresarial", "" } );
	}

	/**
	 * Walks Subject Alternative Names: otherName entries become attributes by OID, rfc822Name
	 * entries become e-mail attributes, and other tags are logged and skipped. Any Throwable, such
	 * as a missing certificate, a short value or a bad date, is logged and stops the walk, and the
	 * attributes gathered so far are returned.
	 */
	@SuppressWarnings( "unchecked" )
	public List< ? extends AtributoICPBrasil > getAtributosICPBrasil()
	{

		List< AtributoICPBrasil > lista = new ArrayList< AtributoICPBrasil >();

		try
		{

			byte[] valor = this.getX509Certificate().getExtensionValue( "2.5.29.17" );

			if( null != valor )
			{

				DEROctetString obj = (DEROctetString) DEROctetString.getInstance( valor );
				GeneralNames subjectAltNames = GeneralNames.getInstance( obj.getOctets() );
				GeneralName[] altNames = subjectAltNames.getNames();

				for( GeneralName altName : altNames )
				{

					AtributoICPBrasil atributoICPBrasil = null;

					if( altName.getTagNo() == GeneralName.otherName )
					{

						//se o nome alternativo não é do tipo rfc822Name, contém uma sequência com o oid
						// e o valor do atributo de acordo com o tipo 

						ASN1Sequence seq = (ASN1Sequence) altName.getName();

						ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) seq.getObjectAt( 0 );

						ASN1Encodable value = null;
						ASN1Encodable asn1Encodable = seq.getObjectAt( 1 );

						// Values may come wrapped in an explicit tag; unwrapping exposes the inner
						// primitive so the type checks below can match it.
						if( asn1Encodable instanceof DLTaggedObject )
						{
							value = ( (DLTaggedObject) asn1Encodable ).getObject();
						}
						else
						{
							value = seq.getObjectAt( 1 ).toASN1Primitive();
						}

						String valueAsString = null;

						// Octet and printable string bytes become text with the platform default
						// charset, while UTF8String uses its own decoding; DEROctetString is
						// tested before its superclass ASN1OctetString.
						if( value instanceof DEROctetString )
						{
							valueAsString = new String( ( (DEROctetString) value ).getOctets() );
						}
						else if( value instanceof DERPrintableString )
						{

							valueAsString = new String( ( (DERPrintableString) value ).getOctets() );
						}
						else if( value instanceof DERUTF8String )
						{
							valueAsString = ( (DERUTF8String) value ).getString();
						}
						else if( value instanceof ASN1OctetString )
						{
							valueAsString = new String( ( (ASN1OctetString) value ).getOctets() );
						}

						// Entries with an unrecognized value type, and OIDs that match none of the
						// branches below, leave atributoICPBrasil null and add nothing to the
						// list.
						if( null == valueAsString )
						{
							log.warn( "altName não está num formato conhecido: " + altName.toString() );
						}
						else
						{

							log.trace( "oid: " + oid.getId() );
							log.trace( "valueAsString: " + valueAsString );

							if( oid.getId().equals( "2.16.76.1.3.1" ) )
							{

								// atributo do titular pessoa física

								SimpleDateFormat sdf = new SimpleDateFormat( "ddMMyyyy" );

								atributoICPBrasil = new AtributoICPBrasil( oid.getId() );
								atributoICPBrasil.setValor( valueAsString );

								// Fixed layout: characters 0-7 are the ddMMyyyy date, 8-18 the CPF
								// (11), 19-29 the NIS (11) and 30-44 the RG (15); a value shorter
								// than 45 throws StringIndexOutOfBoundsException, which ends the
								// whole walk in the outer catch.
								atributoICPBrasil.addCampo( "Data de Nascimento", sdf.parse( valueAsString.substring( 0, 8 ) ) );
								atributoICPBrasil.addCampo( "CPF", valueAsString.substring( 8, 19 ) );
								atributoICPBrasil.addCampo( "NIS", valueAsString.substring( 19, 30 ) );
								atributoICPBrasil.addCampo( "RG", valueAsString.substring( 30, 45 ) );

								if( valueAsString.length() > 45 )
								{

									String orgaoExpedidor = valueAsString.substring( 45, valueAsString.length() );
									int tamanho = orgaoExpedidor.length();

									// For a 50-character value the remainder has 5 characters: the
									// last 2 become the UF and the first 3 the issuing body; a
									// 1-character remainder makes tamanho - 2 negative and throws.
									atributoICPBrasil.addCampo( "UF Órgão Expedidor", orgaoExpedidor.substring( tamanho - 2, tamanho ) );
									atributoICPBrasil.addCampo( "Órgão Expedidor", orgaoExpedidor.substring( 0, tamanho - 2 ) );
								}

							}
							else if( oid.getId().equals( "2.16.76.1.3.6" ) )
							{

								// atributo CEI INSS da pessoa física

								atributoICPBrasil = new AtributoICPBrasil( oid.getId() );
								atributoICPBrasil.setValor( valueAsString );

							}
							else if( oid.getId().equals( "2.16.76.1.3.5" ) )
							{

								// atributo justica eleitoral

								atributoICPBrasil = new AtributoICPBrasil( oid.getId() );
								atributoICPBrasil.setValor( valueAsString );

								// Layout: 12 chars of title number, 3 of zone and 4 of section.
								// Any remainder is trimmed; when at least 2 chars are left, its
								// last 2 are the state, the rest the municipality.
								atributoICPBrasil.addCampo( "Titulo de eleitor", valueAsString.substring( 0, 12 ) );
								atributoICPBrasil.addCampo( "Zona eleitoral", valueAsString.substring( 12, 15 ) );
								atributoICPBrasil.addCampo( "Seção eleitoral", valueAsString.substring( 15, 19 ) );

								// Example: a remainder of "  CIDADEXX " trims to "CIDADEXX",
								// giving UF XX and município CIDADE; a trimmed remainder of
								// exactly 2 characters gives an empty município, and a value
								// shorter than 19 has already thrown above.
								if( valueAsString.substring( 19 ).trim().length() >= 2 )
								{

									String munEleitoral = valueAsString.substring( 19, valueAsString.length() ).trim();
									int tamanho = munEleitoral.length();

									String ufEleitoral = munEleitoral.substring( tamanho - 2, tamanho );
									munEleitoral = munEleitoral.substring( 0, tamanho - 2 );

									atributoICPBrasil.addCampo( "Município eleitoral", munEleitoral );
									atributoICPBrasil.addCampo( "UF eleitoral", ufEleitoral );
								}

							}
							else if( oid.getId().equals( "2.16.76.1.3.3" ) )
							{

								// atributo CNPJ

								atributoICPBrasil = new AtributoICPBrasil( oid.getId() );
								atributoICPBrasil.setValor( valueAsString );

							}
							else if( oid.getId().equals( "2.16.76.1.3.2" ) )
							{

								// atributo nome do responsável pela pessoa jurídica

								atributoICPBrasil = new AtributoICPBrasil( oid.getId() );
								atributoICPBrasil.setValor( valueAsString );

							}

						}

					}
					else if( altName.getTagNo() == GeneralName.rfc822Name )
					{

						//se o nome alternativo é do tipo rfc822Name, contém o e-mail
						DERIA5String derIA5String = (DERIA5String) altName.getName();

						// Every rfc822Name gets the same fixed OID string, so several e-mail
						// entries are all added to the list but only the last one survives in the
						// cache.
						atributoICPBrasil = new AtributoICPBrasil( "2.5.29.17.1" );
						atributoICPBrasil.setValor( new String( derIA5String.getOctets() ) );

					}
					else
					{
						// The tag number indexes generalNameTags only to give the warning a
						// readable label; the entry itself is skipped.
						log.warn( "Unexpected tagNo (not otherName and not rfc822Name) for altName: " + altName.getTagNo() + " [" + generalNameTags[altName.getTagNo()] + "]" );
					}

					if( null != atributoICPBrasil )
					{
						lista.add( atributoICPBrasil );
					}

				}

			}
			else
			{
				log.warn( "AltName inexistente. Pulando extração de extensões ICP-Brasil." );
			}
		}
		catch( Throwable t )
		{
			// Only the message is logged, not the stack trace; callers get the partial list and
			// never see the exception.
			log.error( "ERRO Erro ao extrair extensoes ICP Brasil: " + t.getMessage() );
		}

		return lista;
	}

	@Override
	public boolean possuiExtensoesObrigatorias()
	{
		// Every required extension is checked without stopping at the first gap, so each missing
		// one is logged before false is returned.
		boolean possui = true;

		// AuthorityKeyIdentifier
		if( this.getX509Certificate().getExtensionValue( "2.5.29.35" ) == null )
		{
			log.debug( "FALTA EXTENSAO OBRIGATORIA: Authority Key Identifier" );
			possui = false;
		}

		// KeyUsage
		if( this.getX509Certificate().getExtensionValue( "2.5.29.15" ) == null )
		{
			log.debug( "FALTA EXTENSAO OBRIGATORIA: Extensão Key Usage" );
			possui = false;
		}

		// CertificatePolicies
		if( this.getX509Certificate().getExtensionValue( "2.5.29.32" ) == null )
		{
			log.debug( "FALTA EXTENSAO OBRIGATORIA: Certificate Policies" );
			possui = false;
		}

		// CRLDistributionPoint
		if( this.getX509Certificate().getExtensionValue( "2.5.29.31" ) == null )
		{
			log.debug( "FALTA EXTENSAO OBRIGATORIA: CRL Distribution Points" );
			possui = false;
		}

		// SubjectAlternativeName
		if( this.getX509Certificate().getExtensionValue( "2.5.29.17" ) == null )
		{
			log.debug( "FALTA EXTENSAO OBRIGATORIA: Subject Alternative Names" );
			possui = false;
		}

		return possui;
	}

	@Override
	public String getEmail()
	{
		String email = this.getEmailPadraoACJus();

		// The first rfc822Name in Subject Alternative Names wins; the superclass e-mail is used
		// only when none is found or the extension is absent.
		return ( null != email ? email : super.getEmail() );
	}

	protected String getEmailPadraoACJus()
	{

		String email = null;

		try
		{
			byte[] valor = this.getX509Certificate().getExtensionValue( "2.5.29.17" );

			// sem Subject Alternative Names não há e-mail no padrão AC-JUS
			if( null == valor )
			{
				return null;
			}

			DEROctetString obj = (DEROctetString) DEROctetString.getInstance( valor );
			GeneralNames subjectAltNames = GeneralNames.getInstance( obj.getOctets() );
			GeneralName[] altNames = subjectAltNames.getNames();

			GeneralName altNameEmail = null;

			// Only the first rfc822Name is used; unlike getAtributosICPBrasil, parsing errors here
			// propagate to getEmail's caller.
			for( GeneralName altName : altNames )
			{
				if( altName.getTagNo() == GeneralName.rfc822Name )
				{
					altNameEmail = altName;
					break;
				}
			}

			if( null != altNameEmail )
			{
				DERIA5String derIA5String = (DERIA5String) altNameEmail.getName();
				email = new String( derIA5String.getOctets() );
			}

		}
		catch( Throwable t )
		{
			throw t;
		}

		return email;
	}
}
