package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateSelector;
import com.lorrivel.ccx509.core.crl.CCX509CRLException;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;

import java.util.Collection;
import java.util.Set;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

/**
 * Дает возможность работы с хранилищем сертификатов и списков отозванных
 * сертификатов
 */
public interface ICertStore {
	/**
	 * осуществляет поиск в хранилище сертификатов, удовлетворяющих параметрам
	 * избирателя сертификатов, и возвращает коллекцию всех найденных
	 * сертификатов.
	 * 
	 * @see com.lorrivel.ccx509.CCX509CertificateSelector
	 * @param selector
	 *            параметры поиска
	 * @return коллекция сертификатов, удовлетворяющих параметрам поиска
	 * @throws com.lorrivel.ccx509.CCX509CertificateLoadException
	 *             В случае проблем с загрузкой сертификата(ов)
	 * @throws java.lang.IllegalArgumentException
	 *             В случае неправильных параметров запроса к хранилищу
	 *             сертификатов
	 */
	public Set<? extends CCX509Certificate> getCertificates(CertificateSelector selector)
			throws CCX509CertificateLoadException, IllegalArgumentException;

	/**
	 * осуществляет поиск в хранилище сертификатов, с учетом системного времени,
	 * сертификатов, удовлетворяющих параметрам избирателя сертификатов.
	 * Возвращает лишь идентификаторы ключей (субъекта) соответствующих
	 * сертификатов.
	 * 
	 * @param selector
	 *            параметры поиска
	 * @return коллекция идентификаторов ключей, удовлетворяющих параметрам поиска
	 * @throws com.lorrivel.ccx509.CCX509CertificateLoadException
	 *             В случае проблем с загрузкой сертификата(ов)
	 */
	public Collection<KeyIdentifier> findActiveCertificateIDs(CCX509CertificateSelector selector)
			throws CCX509CertificateLoadException;

	/**
	 * возвращает действительный на текущий момент ЦСОК.
	 * 
	 * @return ЦСОК
	 * @throws com.lorrivel.ccx509.core.crl.CCX509CRLException
	 *             в случае ошибки во время загрузки ЦСОК из хранилища
	 */
	public DSTUCrl getCRL() throws CCX509CRLException;

	/**
	 * Releases what the store holds. In IITOcspCertStore this closes the OCSP provider and empties
	 * the certificate cache.
	 */
	public void close();
}
