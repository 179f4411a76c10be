package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.gen.CertificateRequestParameters;

import java.util.Collection;
import java.util.Optional;

/**
 * Keys naming certificate request parameters, each equal to its own name. Call
 * verifyParameterPresence first; when it returns false, getFailureData lists what is missing and
 * formParameterSet may return empty.
 */
public interface ICertificateRequestParameterHelper {
	/**
	 * The new key type decides which of the other parameters are mandatory.
	 */
	String NEW_KEY_TYPE = "NEW_KEY_TYPE";
	String TRANSPORT_CONTAINER_PASSWORD = "TRANSPORT_CONTAINER_PASSWORD";
	String PROFILE_ID = "PROFILE_ID";
	String CONTAINER_STORAGE = "CONTAINER_STORAGE";
	String FORCE_UNQUALIFIED_CERTIFICATE = "FORCE_UNQUALIFIED_CERTIFICATE";
	String COMMON_NAME = "COMMON_NAME";
	String CORPORATE_ENTITY = "CORPORATE_ENTITY";
	String COUNTRY_NAME = "COUNTRY_NAME";
	String GIVEN_NAME = "GIVEN_NAME";
	String LOCALITY_NAME = "LOCALITY_NAME";
	String STATE_OR_PROVINCE_NAME = "STATE_OR_PROVINCE_NAME";
	String STREET_ADDRESS = "STREET_ADDRESS";
	String SURNAME = "SURNAME";
	String TITLE = "TITLE";
	String ORGANIZATION_NAME = "ORGANIZATION_NAME";
	String ORGANIZATIONAL_UNIT_NAME = "ORGANIZATIONAL_UNIT_NAME";
	String POSTAL_CODE = "POSTAL_CODE";
	String EDRPOU = "EDRPOU";
	String UNZR = "UNZR";
	String DRFOU = "DRFOU";
	String PASSPORT = "PASSPORT";
	String MAIL = "MAIL";
	String EXTERNAL_USER_ID = "EXTERNAL_USER_ID";
	String DIGITAL_STAMP = "DIGITAL_STAMP"; 
	String TELEPHONE_NUMBER = "TELEPHONE_NUMBER"; 
	String CHALLENGE_PASSWORD = "CHALLENGE_PASSWORD";
	/**
	 * Метод предварительной проверки параметров
	 * 
	 * @return - тру/фолс если все ок
	 * @see ICertificateRequestParameterHelper#getFailureData()
	 */
	public boolean verifyParameterPresence();

	/**
	 * При отсуствии хотябы одного обезательного параметра в зависимости
	 * от типа нового ключа
	 * тут будет содержаться список с инфой по недостоющим параметрам
	 * 
	 * @return - список сообщений
	 */
	public Collection<String> getFailureData();

	/**
	 * Метод формирования обекта настроек
	 * 
	 * @return - обект настроек или Optional.empty() 
	 * @see ICertificateRequestParameterHelper#verifyParameterPresence()
	 */
	public Optional<CertificateRequestParameters> formParameterSet();
}
