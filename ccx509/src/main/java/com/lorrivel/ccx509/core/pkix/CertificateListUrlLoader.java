/*
 * Loads a certificate list from a URL by choosing a loader from its scheme. The http and https
 * schemes go to the HTTP loader, and the file scheme opens a local file and lets the list factory
 * choose the format from the file extension, or from the data when the extension is unknown.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;

public class CertificateListUrlLoader
{
	/**
	 * Проверяет URL и делегирует вызов методу, способному загрузить список сертификатов по данной ссылке.
	 */
	public Collection<? extends CCX509Certificate> load(String url)
	throws CCX509CertificateLoadException
	{
		// The scheme is everything before the first "://". A URL without it throws an unchecked
		// IllegalArgumentException, not the declared load exception.
		final int schemeEndIndex = url.indexOf("://");
		if (schemeEndIndex < 0)
		{
			throw new IllegalArgumentException("Помилка в URL: відсутній протокол. URL: " + url);
		}
		final String scheme = url.substring(0, schemeEndIndex);
		Collection<? extends CCX509Certificate> certList;
		if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") )
		{
			try
			{
				certList = HttpCertificateListLoader.load(url);
			}
			catch (IOException e)
			{
				throw new CCX509CertificateLoadException("Помилка завантаження списку сертифікатів. URL: " + url, e);
			}
		}
		else if (scheme.equalsIgnoreCase("file"))
		{
			final String filePath = url.substring(schemeEndIndex + 3);
			certList = loadFromFile(filePath);
		}
		else
		{
			throw new CCX509CertificateLoadException("Непідтримуваний протокол в URL списка сертифікатів. URL: " + url);
		}
		return certList;
	}

	private Collection<? extends CCX509Certificate> loadFromFile(String filePath)
	throws CCX509CertificateLoadException
	{
		final CertificateListType hint;

		try
		{
			CertificateListType hint2 = CertificateListType.UNKNOWN;
			// The text after the last dot is the extension, so "/tmp/a.p7b" gives "p7b", which is
			// PKCS7c. The map lookup is case-sensitive, so "P7B" gives UNKNOWN, as does a path
			// with no dot, and the factory then detects the type from the content.
			final int index = filePath.lastIndexOf('.');
			if (index >= 0)
			{
				final String fileExtension = filePath.substring(index + 1);
				hint2 = CertificateListFactory.guessTypeFromFileExtension(fileExtension);
			}
			hint = hint2;
			final InputStream is = new FileInputStream(filePath);
			try
			{
				return CertificateListFactory.getInstance(is, hint);
			}
			finally
			{
				// Closing in finally releases the file even when parsing fails. An IOException
				// from opening, reading or closing is wrapped below.
				is.close();
			}
		}
		catch (IOException e)
		{
			throw new CCX509CertificateLoadException("Помилка завантаження списку сертифікатів. file: " + filePath, e);
		}
	}
}
