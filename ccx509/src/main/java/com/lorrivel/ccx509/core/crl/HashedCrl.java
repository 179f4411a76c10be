package com.lorrivel.ccx509.core.crl;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.math.BigInteger;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.x500.X500Name;
import ply.bouncycastle.asn1.x509.TBSCertList;
import ply.bouncycastle.asn1.x509.Time;

/**
 * Класс для формирования поиска информации об отозванных сертификатах за ключом
 * (HashMap) серийный номер сертификата.
 */
public class HashedCrl extends CRL
{
	/** Издатель списка отозванных сертификатов. */
	protected X500Name x500_name;
	
	/** Время текущего значения. */
	protected Time this_update;
	
	/** Время следующего значения. */
	protected Time next_update;
	
	/** Хэш список отозванных сертификатов. */
	private HashMap<BigInteger, ArrayList<CCX509RevokedInfo>> crl_entries;
	
	/** コンストラクタ */
	public HashedCrl(DSTUCrl crl)
	{
		// The CRL type passed here is what getType() reports for this object.
		super("X.509");
		TBSCertList tbs_cert_list = crl.getTBSCertList();
		x500_name = X500Name.getInstance( tbs_cert_list.getIssuer() );
		this_update = tbs_cert_list.getThisUpdate();
		next_update = tbs_cert_list.getNextUpdate();
		crl_entries = new HashMap<BigInteger, ArrayList<CCX509RevokedInfo>>();
		TBSCertList.CRLEntry[] revoked = crl.getRevokedCertificates();
		// Each serial maps to every entry listed for it, in CRL order. A repeated serial is
		// appended to its list, not replaced, so later code can pick among several revocations.
		for ( TBSCertList.CRLEntry entry : revoked )
		{
			// The map key is the positive value of the entry's serial. Lookups use the
			// certificate's serial number, so the two must be equal as BigInteger for a match.
			BigInteger revoked_serial = entry.getUserCertificate().getPositiveValue();
			
			ArrayList<CCX509RevokedInfo> list = crl_entries.get(revoked_serial);
			if ( null == list )
			{// Первое упоминание.
				list = new ArrayList<CCX509RevokedInfo>();
				list.add(new CCX509RevokedInfo(entry));
				crl_entries.put(revoked_serial, list);
			}
			else
				list.add(new CCX509RevokedInfo(entry));
		}
	}
	
	/** Got a X.500 name associated with the CRL's issuer. */
	public X500Name get_issuer()
	{
		return x500_name;
	}
	
	/** Время текущего значения. */
	public Time get_this_update()
	{
		return this_update;
	}
	
	/** Время следующего значения. */
	public Time get_next_update()
	{
		return next_update;
	}
	
	/**
	 * Проверка сертификата.
	 * <p>
	 * При разных датах отзыва вернём сертификат с последней.
	 * @param cert проверяемый сертификат.
	 * @param date дата проверки.
	 * @return <b>null</b> в случае отсутствия сертификата в списке. Или информацию об
	 * отозванном сертификате, если он отозван на дату проверки.
	 */
	public CCX509RevokedInfo check_certificate(CCX509Certificate cert, Date date)
	{
		BigInteger serial = cert.getCertificate().getSerialNumber();
		List<CCX509RevokedInfo> list = crl_entries.get(serial);
		if ( null == list || 0 == list.size() )
			return null;// Отсутствует информация об отзыве сертификата.
		else
		{
			// The list is never empty here, so the first previous() always returns an element.
			// Walking from the end means entries later in the CRL are checked first.
			ListIterator<CCX509RevokedInfo> en = list.listIterator(list.size());
			while (true)
			{
				CCX509RevokedInfo ri = en.previous();
				int reason = ri.getRevocationReason();
				// Reasons 10 and 2 count as revoked whatever the check date.
				if ( 10 == reason || 2 == reason )
					return ri;// Ключ нарушен.
				if ( null == date )
					return ri;// Информация об отзыве, но проверки даты отзыва не проводится.
				else if ( ri.getRevocationDate().after(date) )
					if ( en.hasPrevious() )
						continue;
					else
						return null;// Действительный сертификат.
				else
					return ri;// Информация об отозванном сертификате.
			}
		}
	}
	
	/**
	 * Drops the entry map. After this call the object holds no revocation data.
	 */
	public void close()
	{
		if ( null != crl_entries )
		{
			crl_entries.clear();
			crl_entries = null;
		}
	}
	
	/** Returns a string representation of this CRL. */
	@Override
	public String toString()
	{
		return "";
	}
	
	/**
	 * Determines whether the given certificate is revoked by this CRL.
	 * @param aCert the certificate to check for.
	 * @return <b>true</b> if the certificate is revoked by this CRL,
	 * <b>false</b> otherwise.
	 */
	@Override
	public boolean isRevoked(Certificate aCert)
	{
		// isRevoked always checks against the current time.
		Date date = new Date();
		if ( aCert instanceof CCX509Certificate )
		{
			CCX509Certificate cert = (CCX509Certificate)aCert;
			CCX509RevokedInfo revokedInfo = check_certificate(cert, date);
			if ( null == revokedInfo )
				return false;
			else
				return true;
		}
		// A plain X509Certificate goes through the same backward walk as check_certificate, keyed
		// by its serial. Any other Certificate type is reported as not revoked.
		if ( aCert instanceof X509Certificate )
		{
			X509Certificate cert = (X509Certificate)aCert;
			BigInteger serial = cert.getSerialNumber();
			List<CCX509RevokedInfo> list = crl_entries.get(serial);
			if ( null == list || 0 == list.size() )
				return false;// Отсутствует информация об отзыве сертификата.
			else
			{
				ListIterator<CCX509RevokedInfo> en = list.listIterator(list.size());
				while (true)
				{
					CCX509RevokedInfo ri = en.previous();
					int reason = ri.getRevocationReason();
					if ( 10 == reason || 2 == reason )
						return true;// Ключ нарушен.
					if ( null == date )
						return true;// Информация об отзыве, но проверки даты отзыва не проводится.
					else if ( ri.getRevocationDate().after(date) )
						if ( en.hasPrevious() )
							continue;
						else
							return false;// Действительный сертификат.
					else
						return true;// Информация об отозванном сертификате.
				}
			}
		}
		return false;
	}
}
