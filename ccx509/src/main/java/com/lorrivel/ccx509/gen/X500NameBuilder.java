package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.DERPrintableString;

/**
 * Клас-конструктор для рідентифікуючої назви сертифіката.
 */
public class X500NameBuilder {

	private boolean corporateEntity;
	private boolean enforcedCertificate;
	private String commonName;
	private String surname;
	private String givenName;
	private String title;
	private String organizationalUnitName;
	private String organizationName;
	private String streetAddress;
	private String localityName;
	private String stateOrProvinceName;
	private String countryCode;
	private String postalCode;
	private String serialNumber;

	/**
	 * These are the characters that escapeNameComponent prefixes with a backslash, so that a value
	 * cannot split or extend a name component.
	 */
	private static final String escapableChars = ",=\\+<>;\"";

	/**
	 * Отримати мапу відповідності об'єктних ідентифікаторів (OID) рідентифікуючих
	 * полів X.500 DN до короткого імені цих компонентів.
	 *
	 * @return Мапа.
	 */
	public static Map<String, String> getOidNameMap() {
		return X509NameUtils.getOidNameMap();
	}

	/**
	 * Отримати мапу відповідності імен полів X.500 DN їх об'єктним ідентифікаторам
	 * (OID).
	 *
	 * @return Мапа.
	 */
	public static Map<String, String> getNameOidMap() {
		return X509NameUtils.getNameOidMap();
	}

	/**
	 * Starts in natural-person mode. The enforced flag is fixed for the builder's lifetime and
	 * decides whether build() rejects missing mandatory fields.
	 */
	public X500NameBuilder(boolean enforcedCertificate) {
		this.enforcedCertificate = enforcedCertificate;
		corporateEntity = false;
	}

	/**
	 * Встановити режим юридисної особи для вибору окреслення сертифікуючого поля.
	 * 
	 * @param corporateEntity Ознака режиму юридисної особи.
	 * @return Поточний об'єкт.
	 */
	public X500NameBuilder setCorporateEntity(boolean corporateEntity) {
		this.corporateEntity = corporateEntity;
		return this;
	}

	/**
	 * Встановити повну назву або ідентифікатор суб'єкта. Мінімальна довжина
	 * становить 2 символи. Цей елемент є обов'язковим.
	 * 
	 * @param commonName Ідентифікуюче поле. Максимальна допустима довжина становить
	 *                   64 символи.
	 * @return Поточний об'єкт.
	 * @throws IllegalArgumentException Ознака неправильного аргументу.
	 */
	public X500NameBuilder setCommonName(String commonName) throws IllegalArgumentException {
		// Every setter trims before checking length, so surrounding spaces are not counted and are
		// not stored. A null argument throws NullPointerException here.
		commonName = commonName.trim();
		if (commonName.length() < 2 || commonName.length() > 64)
			throw new IllegalArgumentException("Неприпустима довжина фамілії та ініціалів або назви організаціі.");
		this.commonName = commonName;
		return this;
	}

	/**
	 * Встановити прізвище особи. При вимозі сертифікату ЦЗО або АЦСК, що мають
	 * державну спеціальну довіру, цей рідентифікуючий елемент є обов'язковим для
	 * {@linkplain #setCorporateEntity(boolean) фізичних осіб}.
	 * 
	 * @param surname Ідентифікуюче поле. Максимальна допустима довжина становить 64
	 *                символи.
	 * @return Поточний об'єкт.
	 * @throws IllegalArgumentException Ознака неправильного аргументу.
	 */
	public X500NameBuilder setSurname(String surname) throws IllegalArgumentException {
		surname = surname.trim();
		// Surname, given name, title and unit name accept a single character. Common name,
		// organization, locality and region need at least 2.
		if (surname.length() < 1 || surname.length() > 64)
			throw new IllegalArgumentException("Неприпустима довжина фамілії.");
		this.surname = surname;
		return this;
	}

	/**
	 * Встановити ім'я та по батькові особи. При вимозі сертифікату ЦЗО або АЦСК,
	 * що мають державну спеціальну довіру, цей рідентифікуючий елемент є
	 * обов'язковим для {@linkplain #setCorporateEntity(boolean) фізичних осіб}.
	 * 
	 * @param givenName Ідентифікуюче поле. Максимальна допустима довжина становить
	 *                  64 символи.
	 * @return Поточний об'єкт.
	 * @throws IllegalArgumentException Ознака неправильного аргументу.
	 */
	public X500NameBuilder setGivenName(String givenName) throws IllegalArgumentException {
		givenName = givenName.trim();
		if (givenName.length() < 1 || givenName.length() > 64)
			throw new IllegalArgumentException("Неприпустима довжина ім’я та по батькові.");
		this.givenName = givenName;
		return this;
	}

	/**
	 * Встановити назву посади особи.
	 * 
	 * @param title Ідентифікуюче поле. Максимальна допустимо довжина становить
	 *              64 символи.
	 * @return Поточний об'єкт.
	 * @throws IllegalArgumentException Ознака неправильного аргументу.
	 */
	public X500NameBuilder setTitle(String title) throws IllegalArgumentException {
		title = title.trim();
		if (title.length() < 1 || title.length() > 64)
			throw new IllegalArgumentException("Неприпустима довжина назви посади.");
		this.title = title;
		return this;
	}

	/**
	 * Встановити назву підрозділу організації.
	 * 
	 * @param organizationalUnitName Ідентифікуюче поле. Максимальна допустима
	 *                               довжина становить 64 символи.
	 * @return Поточний об'єкт.
	 * @throws IllegalArgumentException Ознака неправильного аргументу.
	 */
	public X500NameBuilder setOrganizationalUnitName(String organizationalUnitName) throws IllegalArgumentException {
		organizationalUnitName = organizationalUnitName.trim();
		if (organizationalUnitName.length() < 1 || organizationalUnitName.length() > 64)
			throw new IllegalArgumentException("Неприпустима довжина назви підрозділу організації.");
		this.organizationalUnitName = organizationalUnitName;
		return this;
	}

	/**
	 * Встановити назву організації. При вимозі сертифікату ЦЗО або АЦСК, що мають
	 * державну спеціальну довіру, цей елемент є обов'язковим для
	 * {@linkplain #setCorporateEntity(boolean) юридичних осіб}.
	 * 
	 * @param organizationName Ідентифікуюче поле. Максимальна допустима довжина
	 *                         становить 64 символи.
	 * @return Поточний об'єкт.
	 * @throws IllegalArgumentException Ознака неправильного аргументу.
	 */
	public X500NameBuilder setOrganization(String organizationName) throws IllegalArgumentException {
		organizationName = organizationName.trim();
		if (organizationName.length() < 2 || organizationName.length() > 64)
			throw new IllegalArgumentException("Неприпустима довжина назви організації.");
		this.organizationName = organizationName;
		return this;
	}

	/**
	 * Встановити поштову адресу.
	 * 
	 * @param streetAddress Ідентифікуючий елемент. Допустима довжина становить від
	 *                      6 до 64 символів.
	 * @return Поточний об'єкт.
	 * @throws IllegalArgumentException Ознака неправильного аргументу.
	 */
	public X500NameBuilder setStreetAddress(String streetAddress) throws IllegalArgumentException {
		streetAddress = streetAddress.trim();
		// The street address needs 6 to 64 characters after trimming.
		if (streetAddress.length() < 6 || streetAddress.length() > 64)
			throw new IllegalArgumentException("Неприпустима поштова адреса.");
		this.streetAddress = streetAddress;
		return this;
	}

	/**
	 * Встановити назву міста / села. При вимозі сертифікату ЦЗО або АЦСК, що мають
	 * державну спеціальну довіру, цей рідентифікуючий елемент є обов'язковим.
	 * Значення "Київ" та "Севастополь" ідентифікує адреси у м.м. Києві та
	 * Севастополі.
	 * 
	 * @param localityName Ідентифікуюче поле. Максимальна допустима довжина
	 *                     становить 64 символи.
	 * @return Поточний об'єкт.
	 * @throws IllegalArgumentException Ознака неправильного аргументу.
	 */
	public X500NameBuilder setLocalityName(String localityName) throws IllegalArgumentException {
		localityName = localityName.trim();
		if (localityName.length() < 2 || localityName.length() > 64)
			throw new IllegalArgumentException("Неприпустима довжина назви міста або селища.");
		this.localityName = localityName;
		return this;
	}

	/**
	 * Встановити назву адмінстративної адиниці або регіона у країні. Не
	 * використовується за адресою у м. {@linkplain #setLocalityName(String) Києві
	 * або Севастополі}. В інших випадках при вимозі сертифікату ЦЗО або АЦСК, що
	 * мають державну спеціальну довіру, цей рідентифікуючий елемент є обов'язковим.
	 * 
	 * @param stateOrProvinceName Ідентифікуюче поле. Максимальна допустима довижна
	 *                            становить 64 символи.
	 * @return Поточний об'єкт.
	 * @throws IllegalArgumentException Ознака неправильного аргументу.
	 */
	public X500NameBuilder setStateOrProvinceName(String stateOrProvinceName) throws IllegalArgumentException {
		stateOrProvinceName = stateOrProvinceName.trim();
		if (stateOrProvinceName.length() < 2 || stateOrProvinceName.length() > 64)
			throw new IllegalArgumentException("Неприпустима довжина області.");
		this.stateOrProvinceName = stateOrProvinceName;
		return this;
	}

	/**
	 * Встановити код країни. При вимозі сертифікату ЦЗО або АЦСК, що мають
	 * державну спеціальну довіру, цей елемент є обов'язковим.
	 * 
	 * @param countryCode Двибуквений код країни з латинських літер, визначений
	 *                    ISO 3166-1. Код України - "UA".
	 * @return Поточний об'єкт.
	 * @throws IllegalArgumentException Ознака неправильного аргументу.
	 */
	public X500NameBuilder setCountryCode(String countryCode) throws IllegalArgumentException {
		// The length is checked before the pattern so that a wrong length gets its own message.
		// Lowercase input such as "ua" is stored as "UA".
		countryCode = countryCode.trim().toUpperCase();
		if (countryCode.length() != 2)
			throw new IllegalArgumentException("Неприпустима довжина коду країни. Довжина коду повинна дорівнювати 2.");
		if (!countryCode.matches("[A-Z]{2}"))
			throw new IllegalArgumentException("Неприпустимий формат коду країни: " + countryCode);
		this.countryCode = countryCode;
		return this;
	}

	/**
	 * Встановити поштовий код.
	 * 
	 * @param postalCode Поштовий код з цифр, довжиною від 2 до 10 символів.
	 * @return Поточний об'єхт.
	 * @throws IllegalArgumentException Ознака неправильного аргументу.
	 */
	public X500NameBuilder setPostalCode(String postalCode) throws IllegalArgumentException {
		postalCode = postalCode.trim();
		// The length limit of 2 to 10 is checked before parsing, so the parse only ever sees at
		// most 10 characters.
		if (postalCode.length() < 2 || postalCode.length() > 10)
			throw new IllegalArgumentException("Неприпустима довжина поштового коду.");
		try {
			// parseUnsignedInt accepts up to 4294967295 but returns values above Integer.MAX_VALUE
			// as negative ints. For example, "3000000000" parses to a negative value and is
			// rejected by the check below. Values above 4294967295 throw NumberFormatException.
			int value = Integer.parseUnsignedInt(postalCode, 10);
			if (value < 0)
				throw new IllegalArgumentException("Неприпустиме значення поштового коду: " + postalCode);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Неприпустимий формат поштового коду.", e);
		}
		// parseUnsignedInt accepts a leading '+', so "+123" passes parsing and is only rejected
		// here. A leading '-' already fails parsing.
		if (postalCode.charAt(0) == '+' || postalCode.charAt(0) == '-')
			throw new IllegalArgumentException("Неприпустимий символ у поштовому коді.");
		this.postalCode = postalCode;
		return this;
	}

	/**
	 * Встановити серійний номер суб'єкта.
	 * 
	 * @param serialNumber Ідентифікуюче поле - непорожній рядок друкованих
	 *                     символів.
	 * @return Поточний об'єкт.
	 */
	public X500NameBuilder setSerialNumber(String serialNumber) {
		serialNumber = serialNumber.trim();
		// The message always reports length 0 here, because only an empty trimmed string reaches
		// it.
		if (serialNumber.isEmpty())
			throw new IllegalArgumentException("Неприпустима довжина серійного номера: " + serialNumber.length());
		// The value must fit the ASN.1 PrintableString character set. Otherwise it is rejected.
		if (!DERPrintableString.isPrintableString(serialNumber))
			throw new IllegalArgumentException("Неприпустимий формат серійного номера: " + serialNumber);
		this.serialNumber = serialNumber;
		return this;
	}

	/**
	 * Puts a backslash before each character listed in escapableChars. For example, "Foo, Ltd"
	 * becomes "Foo\, Ltd" and "a\b" becomes "a\\b".
	 */
	private String escapeNameComponent(String str) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			for (int index = 0; index < escapableChars.length(); index++)
				if (c == escapableChars.charAt(index)) {
					buf.append('\\');
					break;
				}
			buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Створити рідентифікуючу назву з встановлених полів.
	 * 
	 * @return Основа рідентифікуючої назва.
	 * @throws IllegalStateException Ознака неповноти або неправильності назви.
	 */
	public X500Principal build() throws IllegalStateException {
		ArrayList<String> nameComponents = new ArrayList<>();
		// The serial number is added before CN and, unlike the text fields, is not passed through
		// escapeNameComponent.
		if (null != serialNumber)
			nameComponents.add("SERIALNUMBER=" + serialNumber);
		if (commonName == null)
			throw new IllegalStateException("Відсутня фамілія та ініціали або скорочена назва організації.");
		// CN is required in both modes. It is the only field that throws regardless of
		// enforcedCertificate.
		nameComponents.add("CN=" + escapeNameComponent(commonName));
		// For a corporate entity, GIVENNAME and SURNAME are never emitted, even if they were set.
		if (!corporateEntity) {
			if (givenName == null) {
				// Missing fields throw only when enforcedCertificate is true. Otherwise they are
				// silently left out of the name.
				if (enforcedCertificate)
					throw new IllegalStateException("Відсутнє ім'я та побатькові.");
			} else
				nameComponents.add("GIVENNAME=" + escapeNameComponent(givenName));
			if (surname == null) {
				if (enforcedCertificate)
					throw new IllegalStateException("Відсутня фамілія.");
			} else
				nameComponents.add("SURNAME=" + escapeNameComponent(surname));
		}
		if (null != title)
			nameComponents.add("T=" + escapeNameComponent(title));
		if (organizationalUnitName != null)
			nameComponents.add("OU=" + escapeNameComponent(organizationalUnitName));
		// A missing organization is an error only for a corporate entity in enforced mode.
		if (organizationName != null)
			nameComponents.add("O=" + escapeNameComponent(organizationName));
		else if (corporateEntity && enforcedCertificate)
			throw new IllegalStateException("Відсутня назва організації.");
		if (null != streetAddress)
			nameComponents.add("STREET=" + escapeNameComponent(streetAddress));
		if (localityName == null) {
			if (enforcedCertificate)
				throw new IllegalStateException("Відсутня назва міста або селища.");
		} else
			nameComponents.add("L=" + escapeNameComponent(localityName));
		// For Kyiv and Sevastopol (compared ignoring case), ST is left out even if it was set, and
		// it is never required. If the locality is absent, ST is still checked.
		if (localityName == null
				|| (!localityName.equalsIgnoreCase("Київ") && !localityName.equalsIgnoreCase("Севастополь")))
			if (null == stateOrProvinceName) {
				if (enforcedCertificate)
					throw new IllegalStateException("Відсутня назва області.");
			} else
				nameComponents.add("ST=" + escapeNameComponent(stateOrProvinceName));
		if (null != postalCode)
			nameComponents.add("PostalCode=" + postalCode);
		if (null == countryCode) {
			if (enforcedCertificate)
				throw new IllegalStateException("Відсутній код країни.");
		} else
			nameComponents.add("C=" + countryCode);
		// Joins the components with ", " in the order they were added, with no separator after the
		// last one.
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = nameComponents.iterator();
		while (it.hasNext()) {
			sb.append(it.next());
			if (it.hasNext())
				sb.append(", ");
		}
		String x500NameString = sb.toString();
		HashMap<String, String> map = new HashMap<>();
		map.put("POSTALCODE", "2.5.4.17");
		return new X500Principal(x500NameString, map);
	}

}
