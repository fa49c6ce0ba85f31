// Substitui a biblioteca de API de assinatura digital (ausente do projeto).
package br.jus.trt3.assinatura.api;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.util.encoders.Hex;

/**
 * Implementação padrão de {@link Certificado} sobre um {@link X509Certificate}. O construtor não define o
 * certificado: as subclasses o fazem por {@link #setX509Certificate(X509Certificate)} depois de montar o seu estado.
 */
public class DefaultCertificado implements Certificado
{
	private X509Certificate x509Certificate;

	private StatusCertificado status = new StatusCertificado();

	public void setX509Certificate( X509Certificate x509Certificate )
	{
		this.x509Certificate = x509Certificate;
	}

	@Override
	public X509Certificate getX509Certificate()
	{
		return x509Certificate;
	}

	@Override
	public String getNome()
	{
		String cn = valorNoDN( x509Certificate.getSubjectX500Principal(), BCStyle.CN );
		return cn != null ? cn : getSubjectDN();
	}

	@Override
	public String getCpf()
	{
		return null;
	}

	@Override
	public boolean isECpf()
	{
		return false;
	}

	@Override
	public String getSubjectDN()
	{
		return x509Certificate.getSubjectX500Principal().getName( X500Principal.RFC2253 );
	}

	@Override
	public String getEmissorDN()
	{
		return x509Certificate.getIssuerX500Principal().getName( X500Principal.RFC2253 );
	}

	@Override
	public String getHashSHA1HexEncoded() throws AssinaturaDigitalException
	{
		try
		{
			return Hex.toHexString( MessageDigest.getInstance( "SHA-1" ).digest( x509Certificate.getEncoded() ) ).toUpperCase();
		}
		catch( CertificateEncodingException | NoSuchAlgorithmException e )
		{
			throw new AssinaturaDigitalException( "Erro ao calcular o SHA-1 do certificado: " + e.getMessage(), e );
		}
	}

	@Override
	public byte[] getHashSHA1()
	{
		try
		{
			return MessageDigest.getInstance( "SHA-1" ).digest( x509Certificate.getEncoded() );
		}
		catch( CertificateEncodingException | NoSuchAlgorithmException e )
		{
			throw new IllegalStateException( "Erro ao calcular o SHA-1 do certificado: " + e.getMessage(), e );
		}
	}

	@Override
	public boolean isAutoAssinado()
	{
		return isAssinadoPor( this );
	}

	@Override
	public boolean isAssinadoPor( Certificado emissor )
	{
		try
		{
			if( emissor == null || !getEmissorDN().equals( emissor.getSubjectDN() ) )
			{
				return false;
			}
			x509Certificate.verify( emissor.getX509Certificate().getPublicKey() );
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}

	/** URIs dos pontos de distribuição de LCR (extensão CRL Distribution Points); lista vazia se não houver. */
	@Override
	public List< String > getPontosDeDistribuicaoLCR() throws AssinaturaDigitalException
	{
		List< String > pontos = new ArrayList< String >();
		byte[] valor = x509Certificate.getExtensionValue( Extension.cRLDistributionPoints.getId() );
		if( valor == null )
		{
			return pontos;
		}
		try
		{
			CRLDistPoint crlDistPoint = CRLDistPoint.getInstance( ASN1OctetString.getInstance( valor ).getOctets() );
			for( DistributionPoint dp : crlDistPoint.getDistributionPoints() )
			{
				DistributionPointName nome = dp.getDistributionPoint();
				if( nome == null || nome.getType() != DistributionPointName.FULL_NAME )
				{
					continue;
				}
				for( GeneralName gn : GeneralNames.getInstance( nome.getName() ).getNames() )
				{
					if( gn.getTagNo() == GeneralName.uniformResourceIdentifier )
					{
						pontos.add( gn.getName().toString() );
					}
				}
			}
		}
		catch( RuntimeException e )
		{
			throw new AssinaturaDigitalException( "Extensão de pontos de distribuição de LCR inválida: " + e.getMessage(), e );
		}
		return pontos;
	}

	/** Extensões exigidas de um certificado de usuário: Authority Key Identifier, Key Usage e CRL Distribution Points. */
	@Override
	public boolean possuiExtensoesObrigatorias()
	{
		return x509Certificate.getExtensionValue( Extension.authorityKeyIdentifier.getId() ) != null
				&& x509Certificate.getExtensionValue( Extension.keyUsage.getId() ) != null
				&& x509Certificate.getExtensionValue( Extension.cRLDistributionPoints.getId() ) != null;
	}

	@Override
	public boolean isCertificadoDeCA()
	{
		return x509Certificate.getBasicConstraints() >= 0;
	}

	@Override
	public Date getDataInicioValidade()
	{
		return x509Certificate.getNotBefore();
	}

	@Override
	public Date getDataTerminoValidade()
	{
		return x509Certificate.getNotAfter();
	}

	@Override
	public StatusCertificado getStatus()
	{
		return status;
	}

	@Override
	public void setStatus( StatusCertificado status )
	{
		this.status = status;
	}

	/** E-mail (EMAILADDRESS) do DN do titular, ou null. */
	public String getEmail()
	{
		return valorNoDN( x509Certificate.getSubjectX500Principal(), BCStyle.EmailAddress );
	}

	private static String valorNoDN( X500Principal principal, ASN1ObjectIdentifier oid )
	{
		RDN[] rdns = X500Name.getInstance( principal.getEncoded() ).getRDNs( oid );
		return rdns.length > 0 ? IETFUtils.valueToString( rdns[0].getFirst().getValue() ) : null;
	}

	/** Certificados são iguais quando têm a mesma codificação X.509. */
	@Override
	public boolean equals( Object obj )
	{
		if( this == obj )
		{
			return true;
		}
		if( !( obj instanceof Certificado ) || x509Certificate == null )
		{
			return false;
		}
		return x509Certificate.equals( ( (Certificado) obj ).getX509Certificate() );
	}

	@Override
	public int hashCode()
	{
		return x509Certificate == null ? 0 : x509Certificate.hashCode();
	}

	@Override
	public String toString()
	{
		return x509Certificate == null ? "Certificado vazio"
				: getNome() + " [emissor: " + getEmissorDN() + ", série: " + x509Certificate.getSerialNumber().toString( 16 ) + ", válido até: " + getDataTerminoValidade() + "]";
	}
}
