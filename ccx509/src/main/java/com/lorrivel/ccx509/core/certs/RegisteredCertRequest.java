/*
 * Holds a registered certification request: a CMS SignedData whose encapsulated content is itself
 * a ContentInfo carrying a PKCS#10 request. Each constructor unwraps the outer ContentInfo to the
 * SignedData, then unwraps the inner ContentInfo, and parses the innermost content with
 * PKCS10CertificateRequest. getInstance picks a constructor by input type and reports format
 * errors as IllegalArgumentException. The SignedData is kept for re-encoding, while most
 * CCX509CertificationRequestInfo queries are answered by delegating to the parsed PKCS#10 object.
 * Both fields are set during construction and only read afterwards.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateRequestType;
import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.core.pkcs.pkcs10.PKCS10CertificateRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.cert.CertificateParsingException;
import java.util.Date;
import java.util.List;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.cms.ContentInfo;
import ply.bouncycastle.asn1.cms.SignedData;
import ply.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import ply.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 *
 * Енкапсульовані дані PKCS#10
 *
 */
public class RegisteredCertRequest implements CCX509CertificationRequestInfo
{
	/**
	 * Parsed innermost request; it supplies the subject, key and extension data.
	 */
	private PKCS10CertificateRequest  pkcs10;
	/**
	 * Outer signed envelope, kept so that get_bytes and getDEREncoded can re-encode the request.
	 */
	private SignedData regReq;

	/**
	 * Повертаємо відкритий ключ із запиту PKCS#10
	 * @return відкритий ключ
	 */
	public SubjectPublicKeyInfo get_subject_pki()
	{
		return pkcs10.get_subject_pki();
	}

	/**
	 * Повертаємо тіло запиту
	 * @return запит
	 */
	public CertificationRequestInfo get_request_info()
	{
		return pkcs10.getRequestInfo();
	}

	/**
	 * @return об'єкт ASN1
	 */
	public DERObject toASN1Object()
	{
		// Rebuilds the outer ContentInfo as the signedData OID followed by the SignedData under
		// explicit tag [0], which is the shape the constructors unwrap.
		ASN1EncodableVector v = new ASN1EncodableVector();

	    v.add (PKCSObjectIdentifiers.signedData);
	    v.add (new DERTaggedObject (0, regReq));

	    return new DERSequence (v);
	}

	/**
	 * Повертаємо запит у DER форматі
	 * @return запит
	 */
	public byte[] getDEREncoded()
	{
		// Encodes the ContentInfo wrapper from toASN1Object, so the output can be passed back to
		// getInstance as a byte array.
		DERObject o = toASN1Object();
		return o.getDEREncoded();
	}

	/**
	 * Приймає об'єкт з різних форматів і створює об'єкт RegisteredCertRequest
	 * @param o - вхідний об'єкт
	 * @return - об'єкт зареєстрованого запиту
	 */
	public static RegisteredCertRequest getInstance(Object o)
	{
		// Null input gives null rather than an exception.
		if (o == null)
			return null;

		// An existing instance is returned as is, not copied.
		if (o instanceof RegisteredCertRequest)
		{
			return (RegisteredCertRequest) o;
		}

		// Covers already-decoded ASN.1 objects; structural errors become IllegalArgumentException,
		// with the original exception kept as the cause.
		if (o instanceof DEREncodable)
		{
			try
			{
				return new RegisteredCertRequest((DEREncodable) o);
			}
			catch (CCX509Exception e)
			{
				throw new IllegalArgumentException(
						"Помилка у форматі зареєстрованого запиту на сертифікат.", e);
			}
		}

		// A stream is read only up to its first ASN.1 object; any bytes after it are ignored.
		if (o instanceof InputStream)
		{
			try
			{
				return new RegisteredCertRequest((InputStream) o);
			}
			catch (IOException e)
			{
				throw new IllegalArgumentException(
						"Помилка у форматі зареєстрованого запиту на сертифікат.", e);
			}
			catch (CCX509Exception e)
			{
				throw new IllegalArgumentException(
						"Помилка у форматі зареєстрованого запиту на сертифікат.", e);
			}
		}

		if (o instanceof byte[])
		{
			try
			{
				// Byte arrays go through the stream constructor, so they are parsed exactly like
				// an InputStream.
				InputStream is = new ByteArrayInputStream((byte[]) o);
				return new RegisteredCertRequest(is);
			}
			catch (IOException | CCX509Exception e)
			{
				throw new IllegalArgumentException(
						"Помилка у форматі зареєстрованого запиту на сертифікат.", e);
			}
		}

		// Any other type, such as a String, is rejected with its class name in the message.
		throw new IllegalArgumentException(
			"RegisteredCertRequest: непідтримуваний об'єкт у фабриці: "
			+ o.getClass().getName());
	}

	/**
	 * Конструктор запиту.
	 * @param is - вхідний потік
	 * @throws IOException
	 * @throws CCX509InvalidFormatException
	 */
	protected RegisteredCertRequest(InputStream is)
			throws IOException, CCX509InvalidFormatException
	{
		try
		{
			ASN1InputStream dis = new ASN1InputStream(is);

			ContentInfo content_info = ContentInfo.getInstance(dis.readObject());

			// dis wraps the caller's stream, so closing it here also closes is; the caller cannot
			// read from is afterwards.
			dis.close();

			// A missing ContentInfo is reported as a format error before either field is set.
			if (content_info == null)
			{
				throw new CCX509InvalidFormatException(
						"Неприпустимий формат зареєстрованого запиту на сертифікацію.");
			}

			// The unwrap order matters. The outer ContentInfo content must be a SignedData, its
			// encapsulated content must be another ContentInfo, and that one's content is the
			// PKCS#10 DER. Any other nesting makes a getInstance call throw, and the catch below
			// converts that into a format error.
			regReq = SignedData.getInstance(content_info.getContent());
			content_info = ContentInfo.getInstance(regReq.getEncapContentInfo().getContent());
			pkcs10 = PKCS10CertificateRequest.getInstance
				(content_info.getContent().getDERObject().getDEREncoded());
		}
		catch (ClassCastException | IllegalArgumentException e)
		{
			throw new CCX509InvalidFormatException(
					"Неприпустимий формат зареєстрованого запиту на сертифікацію.", e);
		}
	}

	/**
	 * Конструктор
	 * @param obj
	 * @throws CCX509InvalidFormatException
	 */
	protected RegisteredCertRequest(DEREncodable obj)
			throws CCX509InvalidFormatException
	{
		try
		{
			// Same unwrapping as the stream constructor, starting from an object that is already
			// decoded.
			ContentInfo content_info = ContentInfo.getInstance(obj);

			if (content_info == null)
			{
				throw new CCX509InvalidFormatException(
						"Неприпустимий формат зареєстрованого запиту " +
						"запиту на сертифікацію.");
			}

			regReq = SignedData.getInstance(content_info.getContent());
			content_info = ContentInfo.getInstance(regReq.getEncapContentInfo().getContent());
			pkcs10 = PKCS10CertificateRequest.getInstance
				(content_info.getContent().getDERObject().getDEREncoded());
		}
		catch (ClassCastException | IllegalArgumentException e)
		{
			throw new CCX509InvalidFormatException(
					"Неприпустимий формат зареєстрованого запиту " +
					"запиту на сертифікацію.", e);
		}
	}

	/**
	 * Конструктор
	 * @param data - масив с даними
	 * @throws CCX509InvalidFormatException
	 */
	protected RegisteredCertRequest(byte[] data)
			throws CCX509InvalidFormatException
	{
		try
		{
			// Same parse as the stream constructor, except that an IOException from reading is
			// also reported here as a format error instead of propagating.
			ByteArrayInputStream is = new ByteArrayInputStream(data);

			ASN1InputStream dis = new ASN1InputStream(is);

			ContentInfo content_info = ContentInfo.getInstance(dis.readObject());

			dis.close();

			if (content_info == null)
			{
				throw new CCX509InvalidFormatException(
						"Неприпустимий формат зареєстрованого запиту на сертифікацію.");
			}

			regReq = SignedData.getInstance(content_info.getContent());
			content_info = ContentInfo.getInstance(regReq.getEncapContentInfo().getContent());
			pkcs10 = PKCS10CertificateRequest.getInstance
				(content_info.getContent().getDERObject().getDEREncoded());
		}
		catch (IOException | ClassCastException | IllegalArgumentException e)
		{
			throw new CCX509InvalidFormatException(
					"Неприпустимий формат зареєстрованого запиту на сертифікацію.", e);
		}
	}

	/**
	 * Takes the identifier from the parsed PKCS#10 request as a KeyIdentifier; toString prints
	 * this value.
	 */
	public KeyIdentifier getSubjectKeyId()
	{
		return pkcs10.get_subject_key_id();
	}

	/**
	 * Returns the field directly, so callers share the same parsed request object.
	 */
	public PKCS10CertificateRequest get_p10()
	{
		return pkcs10;
	}

	/**
	 * Повертає ідентифікатор відкритого ключа.
	 * @see CCX509CertificationRequestInfo#getSubjectKeyID()
	 */
	@Override
	public byte[] getSubjectKeyID()
	{
		return pkcs10.getSubjectKeyID();
	}

	/**
	 * Повертає додатковий ідентифікатор із запиту PKCS#10.
	 */
	@Override
	public String getCustomId()
	{
		return pkcs10.getCustomId();
	}

	/**
	 * Returns the subject DN of the PKCS#10 request.
	 * @see CCX509CertificationRequestInfo#getSubjectDN()
	 */
	@Override
	public Principal getSubjectDN()
	{
		return pkcs10.getSubjectDN();
	}

	@Override
	public Principal getSubjectX500Principal()
	{
		return pkcs10.getSubjectX500Principal();
	}

	/**
	 * Отримуємо  ім'я того, хто реєструється, із запиту
	 * @see  CCX509CertificationRequestInfo#getSubjectName()
	 */
	@Override
	public String getSubjectName()
	{
		return pkcs10.getSubjectName();
	}

	/**
	 * Отримуємо CN того, хто реєструється, із запиту
	 * @see CCX509CertificationRequestInfo#getCN()
	 */
	@Override
	public String getCN()
	{
		return pkcs10.getCN();
	}

	/**
	 * @see CCX509CertificationRequestInfo#getEDRPOU()
	 */
	@Override
	public String getEDRPOU()
	{
		return pkcs10.getEDRPOU();
	}

	/**
	 * @see CCX509CertificationRequestInfo#getDRFOU()
	 */
	@Override
	public String getDRFOU()
	{
		return pkcs10.getDRFOU();
	}

	/**
	 * @see CCX509CertificationRequestInfo#getEDDRUN()
	 */
	@Override
	public String getEDDRUN()
	{
		return pkcs10.getEDDRUN();
	}

	/**
	 * @see CCX509CertificationRequestInfo#getPassport()
	 */
	@Override
	public String getPassport()
	{
		return pkcs10.getPassport();
	}

	/**
	 * @see CCX509CertificationRequestInfo#getSubjectTelephoneNumbers()
	 */
	@Override
	public Set<String> getSubjectTelephoneNumbers()
	{
		return pkcs10.getSubjectTelephoneNumbers();
	}

	/**
	 * Повертає байти відкритого ключа.
	 */
	@Override
	public byte[] getPublicKeyBytes()
	{
		return pkcs10.getPublicKeyBytes();
	}

	/**
	 * Повертає значення розширення запиту
	 * @param oid - OID розширення
	 * @return - байтовий масив
	 */
	@Override
	public byte[] getExtension(String oid)
	{
		return pkcs10.getExtension(oid);
	}

	@Override
	public String getEmail()
	{
		return pkcs10.getEmail();
	}

	@Override
	public String get_profile_id()
	{
		return pkcs10.get_profile_id();
	}

	@Override
	public boolean[] getKeyUsage()
	{
		return pkcs10.getKeyUsage();
	}

	@Override
	public List<String> getExtendedKeyUsage() throws CertificateParsingException
	{
		return pkcs10.getExtendedKeyUsage();
	}

	/**
	 * Повертаємо масив даних
	 * @return - байтовий масив
	 */
	@Override
	public byte[] get_bytes()
	{
		// Returns only the SignedData encoding, without the outer ContentInfo that getDEREncoded
		// adds.
		return regReq.getDEREncoded();
	}

	/**
	 * Повертаємо тип об'єкта
	 * @return - ціле значення
	 */
	@Override
	public int get_type()
	{
		// Same value for every instance, whatever the parsed content.
		return 1;
	}

	/**
	 * Повертаємо тип вмісту
	 * @see CCX509CertificateRequestType
	 */
	@Override
	public CCX509CertificateRequestType getType()
	{
		return CCX509CertificateRequestType.PKCS7;
	}

	/**
	 * @return Тип ключа.
	 */
	@Override
	public KeyType getKeyType()
	{
		return pkcs10.getKeyType();
	}

	/**
	 * @return Час реєстрації; завжди null.
	 */
	@Override
	public Date get_date()
	{
		return null;
	}

	/**
	 * format to HTML string representation
	 */
	@Override
	public String toHTML()
	{
	    StringBuffer sb = new StringBuffer();

	    sb.append("<html><body>");
	    // The page declares windows-1251 as its charset, so the returned String has to be written
	    // out in that encoding for the declaration to match.
	    sb.append("<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\"/>");
	    sb.append("</head>\n");

	    sb.append(CertificateHTMLFormatter.getCSS());

	    sb.append("<h1>Інформація про запит на сертифікацію.</h1>\n");

	    // Request details come entirely from the PKCS#10 part; nothing from the SignedData is
	    // shown.
	    sb.append(pkcs10.toHTMLBody());
	    sb.append("</body></html>");

	    return sb.toString();
	}

	/**
	 * @return Текстове описання запиту.
	 */
	@Override
	public String toString()
	{
	    StringBuffer sb = new StringBuffer();

	    sb.append("Тип:\t");
	    sb.append("PKCS#7\n");
	    // Appends the key identifier through its own toString; no subject data is included.
	    sb.append("Ід.ключа:\t").append(getSubjectKeyId());

	    return sb.toString();
	}
}
