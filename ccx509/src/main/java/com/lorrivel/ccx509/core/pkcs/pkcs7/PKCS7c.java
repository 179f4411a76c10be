/*
 * Extracts certificates from a PKCS#7 ContentInfo of type signedData by reading the certificates
 * set of its SignedData. The stream and byte-array overloads read one ASN.1 object and hand it to
 * the object overload, which does all the parsing and returns an ordered set that is empty rather
 * than an exception for most malformed input.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Статический класс для разбора списков сертификатов в формате PKCS7.
 */
public class PKCS7c
{
	private PKCS7c() {}

	/**
	 * Метод возвращает список объектов {@code CCX509Certificate}, полученных после анализа объекта {@code obj}.
	 */
	public static Set<? extends CCX509Certificate> parse(DEREncodable obj)
	throws IllegalArgumentException
	{
		// Insertion order follows the certificates set, and an entry equal to one already added is
		// dropped by the set.
		final LinkedHashSet<CCX509Certificate> certList = new LinkedHashSet<CCX509Certificate>();
		try
		{
			final ContentInfo content = ContentInfo.getInstance(obj);
			// Any other content type gives an empty set after a log line, not an exception.
			if (content.getContentType().equals(PKCSObjectIdentifiers.signedData))
			{
				final DEREncodable contentData = content.getContent();
				// Missing content or a missing certificates set also gives an empty set, with no
				// log line.
				if (contentData != null)
				{
					final SignedData signedData = SignedData.getInstance(contentData);
					final ASN1Set certSet = signedData.getCertificates();
					if (certSet != null)
					{
						final Enumeration<DEREncodable> en = certSet.getObjects();
						// Counts every element, skipped ones too, so a logged index is the
						// element's position in the set; a bad third entry logs index 2.
						int index = 0;
						while (en.hasMoreElements())
						{
							final DEREncodable certObj = en.nextElement();
							// One unparsable certificate is skipped so that the rest of the list
							// is still returned.
							try
							{
								final CCX509Certificate cert = CCX509Certificate.getInstance(certObj);
								certList.add(cert);
							}
							catch (IllegalArgumentException e)
							{
								DebugHelper.println("PKCS7c: Invalid certificate format: index= " + index + ".");
							}
							index++;
						}
					}
				}
			}
			else
			{
				DebugHelper.println("PKCS7c: Invalid p7c content type, expected 'signedData'.");
			}
		}
		catch (IllegalArgumentException e)
		{
			// A structure that is not a ContentInfo or SignedData is logged, and the set collected
			// so far is returned.
			DebugHelper.println("PKCS7c: Invalid p7c certificate list format.");
			DebugHelper.println(e);
		}
		return certList;
	}

	/**
	 * Метод возвращает список объектов {@code CCX509Certificate}, полученных после анализа потока.
	 */
	public static Set<? extends CCX509Certificate> parse(InputStream is)
	throws IllegalArgumentException, IOException
	{
		final ASN1InputStream ais = new ASN1InputStream(is);
		try
		{
			// Only the first ASN.1 object in the stream is read, and any bytes after it are
			// ignored.
			final DERObject obj = ais.readObject();
			return parse(obj);
		}
		finally
		{
			ais.close();
		}
	}

	public static Set<? extends CCX509Certificate> parse(byte[] bytes)
	throws IllegalArgumentException
	{
		// An IOException from reading the bytes is rethrown as IllegalArgumentException, so
		// callers handle one exception type.
		try
		{
			return parse(new ByteArrayInputStream(bytes));
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Неприпустимий формат PKCS7 списка сертифікатів.", e);
		}
	}
}
