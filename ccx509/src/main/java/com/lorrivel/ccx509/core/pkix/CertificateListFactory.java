package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkcs.pkcs7.PKCS7c;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERBitString;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class CertificateListFactory
{
	private static final Map<String, CertificateListType> fileExtensionToListType;

	static
	{
		final Map<String, CertificateListType> temp = new HashMap<String, CertificateListType>();
		temp.put("p7c",      CertificateListType.PKCS7c);
		temp.put("p7b",      CertificateListType.PKCS7c);
		temp.put("p7",       CertificateListType.PKCS7c);
		temp.put("spc",      CertificateListType.PKCS7c);
		temp.put("pkipath",  CertificateListType.PkiCertPath);
		temp.put("cer",      CertificateListType.CER);
		temp.put("crt",      CertificateListType.CER);
		temp.put("der",      CertificateListType.CER);
        fileExtensionToListType = Collections.unmodifiableMap(temp);
	}

	/**
	 * Метод, который возвращает ассоциативный массив отображения расширений файлов в типы списка серификатов.
	 */
	public static Map<String, CertificateListType> getFileExtensionToTypeMap()
	{
		// The returned map is unmodifiable; calling put on it throws
		// UnsupportedOperationException.
		return fileExtensionToListType;
	}

	/**
	 * Метод, который угадывает тип списка сертификатов по расширению файла.
	 * @param extension Расширение файла.
	 * @return {@code PkiCertPath}, {@code PKCS7c}, {@code CER} или {@code UNKNOWN}, если расширение неизвестно.
	 */
	public static CertificateListType guessTypeFromFileExtension(String extension)
	{
		// Keys are lower case and the lookup is case-sensitive, so "CER" or "P7B" yields UNKNOWN.
		final CertificateListType type = fileExtensionToListType.get(extension);
		if (type == null)
		{
			return CertificateListType.UNKNOWN;
		}
		return type;
	}

	/**
	 * Метод, который проверяет, является ли ASN1 объект сертификатом.
	 * @param obj ASN1 объект.
	 * @return {@code true}, если объект является сертификатом, иначе {@code false}.
	 */
	public static boolean isCertificateObject(DERObject obj)
	{
		// Checks for a SEQUENCE of three elements whose first is a SEQUENCE and whose third is a
		// BIT STRING. Inside that first sequence there must be at least 6 elements, and the first
		// must be [0] tagged and hold an INTEGER.
		if (obj instanceof ASN1Sequence)
		{
			final ASN1Sequence seq = (ASN1Sequence)obj;
			if (seq.size() != 3)
			{
				return false;
			}
			DEREncodable o = seq.getObjectAt(0);
			if (!(o instanceof ASN1Sequence) || !(seq.getObjectAt(2) instanceof DERBitString))
			{
				return false;
			}
			final ASN1Sequence tbsSeq = (ASN1Sequence)o;
			if (tbsSeq.size() < 6)
			{
				return false;
			}
			o = tbsSeq.getObjectAt(0);
			// A first element that is not [0] tagged makes the method return false, even if the
			// other checks pass.
			if (o instanceof DERTaggedObject)
			{
				final DERTaggedObject tagged = (DERTaggedObject)o;
				if (tagged.getTagNo() != 0)
				{
					return false;
				}
				if (tagged.getObject() instanceof DERInteger)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Функция, которая угадывает тип списка сертификатов по структуре извлечённого объекта.
	 * @param obj Неупакованный (extracted) ASN1 объект.
	 * @return маленькое перечисление {@code CertificateListType}.
	 */
	public static CertificateListType guessTypeFromObject(DERObject obj)
	{
		// The single-certificate check must come first. A certificate is itself a SEQUENCE, and in
		// the path loop below its inner elements would fail the check and give UNKNOWN.
		if (isCertificateObject(obj))
		{
			return CertificateListType.CER;
		}
		if (obj instanceof ASN1Sequence)
		{
			final ASN1Sequence seq = (ASN1Sequence)obj;
			// A two-element sequence that parses as ContentInfo with a type other than signedData
			// returns UNKNOWN at once. If it fails to parse, the path check below runs instead.
			if (seq.size() == 2)
			{
				try
				{
					final ContentInfo ci = ContentInfo.getInstance(seq);
					if (ci.getContentType().equals(PKCSObjectIdentifiers.signedData))
					{
						return CertificateListType.PKCS7c;
					}
					else
					{
						return CertificateListType.UNKNOWN;
					}
				}
				catch (Exception e) {}
			}
			// An empty sequence passes this loop and is reported as PkiCertPath.
			for (int index = 0; index < seq.size(); index++)
			{
				DERObject o = seq.getObjectAt(index).getDERObject();
				if (!isCertificateObject(o))
				{
					return CertificateListType.UNKNOWN;
				}
			}
			return CertificateListType.PkiCertPath;
		}
		else
		{
			return CertificateListType.UNKNOWN;
		}
	}

	/**
	 * Метод, возвращающий список сертификатов {@code CCX509Certificate}, полученный в результате анализа
	 * списка сертификатов, содержащегося в потоке {@code is}.
	 * @param is Входной поток с данными.
	 * @param hint Тип списка сертификатов. Если его неизвестно, следует указать {@code UNKNOWN}.
	 * @return Коллекция {@code Collection<CCX509Certificate>}.
	 */
	public static Collection<? extends CCX509Certificate> getInstance(InputStream is, CertificateListType hint)
	throws IOException
	{
		try
		{
			switch (hint)
			{
				case PkiCertPath:
					return PkiPath.parse(is);
				case PKCS7c:
					return PKCS7c.parse(is);
				case CER:
					final CCX509Certificate cert = CCX509Certificate.getInstance(is);
					final ArrayList<CCX509Certificate> list = new ArrayList<CCX509Certificate>(1);
					list.add(cert);
					return list;
				case UNKNOWN:
					//Тип неизвестен: сначала читаем из потока ASN1 объект,
					//а затем угадываем тип по его структуре.
					final ASN1InputStream ais = new ASN1InputStream(is);
					CertificateListType listType;
					DERObject obj = null;
					try
					{
						obj = ais.readObject();
						if (obj == null)
						{
							throw new IOException("Неприпустимий формат списка сертифікатів.");
						}

						//Теперь в случае правильной загрузки объекта, угадываем тип списка сертификатов.
						listType = guessTypeFromObject(obj);
					}
					finally
					{
						ais.close();
					}
					switch (listType)
					{
						case PkiCertPath:
							return PkiPath.parse(obj);
						case PKCS7c:
							return PKCS7c.parse(obj);
						case CER:
							final CCX509Certificate cert2 = CCX509Certificate.getInstance(obj);
							final ArrayList<CCX509Certificate> list2 = new ArrayList<CCX509Certificate>(1);
							list2.add(cert2);
							return list2;
						case UNKNOWN:
							throw new IOException("Невідомий тип списку сертифікатів.");
					}
					// The inner switch returns or throws for every constant, so this break is
					// reached only if a new constant is added without a case there.
					break;
			}
		}
		catch (IllegalArgumentException e)
		{
			// Parser errors become IOException, so callers of this overload handle a single
			// checked exception.
			throw new IOException("Помилка у форматі списку сертифікатів.", e);
		}
		throw new IllegalStateException();
	}

	/**
	 * Метод, возвращающий список сертификатов {@code CCX509Certificate}, полученный в результате анализа
	 * списка сертификатов, содержащегося в объекте {@code obj}.
	 * @param obj ASN1 объект.
	 * @param hint Тип списка сертификатов. Если его неизвестно, следует указать {@code UNKNOWN}.
	 * @return Коллекция {@code Collection<CCX509Certificate>}.
	 */
	public static Collection<? extends CCX509Certificate> getInstance(DERObject obj, CertificateListType hint)
	throws IllegalArgumentException
	{
		// A hint other than UNKNOWN is used as given, with no check against the object's
		// structure.
		CertificateListType listType;
		if (hint == CertificateListType.UNKNOWN)
		{
			listType = guessTypeFromObject(obj);
		}
		else
		{
			listType = hint;
		}
		switch (listType)
		{
			case PkiCertPath:
				return PkiPath.parse(obj);
			case PKCS7c:
				return PKCS7c.parse(obj);
			case CER:
				final CCX509Certificate cert2 = CCX509Certificate.getInstance(obj);
				final ArrayList<CCX509Certificate> list2 = new ArrayList<CCX509Certificate>(1);
				list2.add(cert2);
				return list2;
			// This branch also catches UNKNOWN when the structure matched no known type.
			default:
				throw new IllegalArgumentException("Невідомий тип списку сертифікатів.");
		}
	}

	private CertificateListFactory()
	{
	}
}
