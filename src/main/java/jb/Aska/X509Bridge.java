/*
 * Checks a certificate chain, supplied as DER buffers, against the platform's default trust store.
 * Callers call Init with the chain length, add each certificate with AddDER, then call Evaluate.
 * Evaluate parses each buffer as X.509 and checks that it is within its validity period now. It
 * then asks the default X509 trust managers to accept the chain as a server chain with RSA
 * authentication, and returns false on any failure.
 */
package jb.Aska;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class X509Bridge
{
	static class DerData
	{
		/**
		 * Only the first m_len bytes of m_buf are parsed, so the buffer may be longer than the
		 * certificate.
		 */
		public int		m_len;
		public byte[]	m_buf;
	}

	private DerData[]		m_ders;
	private int				m_derNum;
	private int				m_derIdx;

	/**
	 * Allocates on the first call and whenever derNum changes; otherwise just rewinds the index.
	 */
	public Boolean Init( int derNum )
	{
		// Rewinding first lets a repeated Init with the same count reuse the slots; old entries
		// are overwritten before they can be read.
		m_derIdx = 0;

		if( m_ders != null && derNum == m_derNum )
		{
			return true;
		}

		m_ders = new DerData[ derNum ];
		m_derNum = derNum;

		for( int i = 0;i < derNum;i++ )
		{
			m_ders[ i ] = new DerData();
		}

		return m_ders != null;
	}

	public Boolean AddDER( byte[] buf, int len )
	{
		if( m_ders == null )
		{
			return false;
		}

		// Capacity is fixed by Init: after Init(3), a fourth AddDER returns false.
		if( m_derIdx == m_derNum )
		{
			return false;
		}

		DerData dd = m_ders[ m_derIdx++ ];
		dd.m_len = len;
		// The caller's array is kept, not copied, so it must stay unchanged until Evaluate.
		dd.m_buf = buf;

		return true;
	}

	public Boolean Evaluate()
	{
		if( m_ders == null )
		{
			return false;
		}

		CertificateFactory cf;

		try
		{
			cf = CertificateFactory.getInstance( "X.509" );
		}
		catch( CertificateException e )
		{
			e.printStackTrace();
			return false;
		}

		// Only the m_derIdx entries added since the last Init are evaluated.
		X509Certificate[] certs = new X509Certificate[ m_derIdx ];

		for( int i = 0;i < m_derIdx;i++ )
		{
			DerData dd = m_ders[ i ];

			InputStream is = new ByteArrayInputStream( dd.m_buf, 0, dd.m_len );

			try
			{
				certs[ i ] = (X509Certificate)cf.generateCertificate( is );
			}
			catch( CertificateException e )
			{
				e.printStackTrace();
				return false;
			}
			
			try
			{
				certs[ i ].checkValidity();
			}
			catch( CertificateExpiredException e )
			{
				e.printStackTrace();
				return false;
			}
			catch( CertificateNotYetValidException e )
			{
				e.printStackTrace();
				return false;
			}
		}

		TrustManagerFactory tmf;

		try
		{
			tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
		}
		catch( NoSuchAlgorithmException e )
		{
			e.printStackTrace();
			return false;
		}

		try
		{
			// A null KeyStore makes the factory use the system's default trusted certificates.
			tmf.init( (KeyStore)null );
		}
		catch( KeyStoreException e )
		{
			e.printStackTrace();
			return false;
		}

		for( TrustManager tm : tmf.getTrustManagers() )
		{
			if( tm instanceof X509TrustManager )
			{
				X509TrustManager xtm = (X509TrustManager)tm;

				try
				{
					// Every X509TrustManager must accept the chain, ordered with the server
					// certificate first; the first rejection returns false.
					xtm.checkServerTrusted( certs, "RSA" );
				}
				catch( CertificateException e )
				{
					e.printStackTrace();
					return false;
				}
			}
		}

		return true;
	}
}
