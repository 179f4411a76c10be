package com.lorrivel.ccx509.gen;

import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * Побудова розрізненого найменування суб'єкта у форматі X.500.
 */
public class X500NameBuilder {

	/**
	 * Повертає набір OID-ів атрибутів суб'єкта у вигляді OID <-> назва атрибуту.
	 *
	 * @return Відображення OID на назву атрибуту.
	 */
	public static Map<String,String> getOidNameMap() { return X509NameUtils.getOidNameMap(); }

	/**
	 * Повертає набір OID-ів атрибутів суб'єкта у вигляді назва атрибуту <-> OID.
	 *
	 * @return Відображення назви атрибуту на OID.
	 */
	public static Map<String,String> getNameOidMap() { return X509NameUtils.getNameOidMap(); }

	/**
	 * Ініціалізує параметри побудівника ідентифікаційної інформації.
	 * @param enforcedCertificate	Ознака обов'язковості заповнення обов'язкових полів сертифіката.
	 */
	public X500NameBuilder(boolean enforcedCertificate) {
		// When enforcedCertificate is true, build throws for every required field left unset.
		// Otherwise missing fields are simply omitted.
		this.enforcedCertificate = enforcedCertificate;
		this.corporateEntity = false;
	}

	/**
	 * A corporate entity gets no GIVENNAME or SURNAME even if they are set, and under enforcement
	 * it needs an organization name instead.
	 */
	public X500NameBuilder setCorporateEntity(boolean corporateEntity) {
		this.corporateEntity = corporateEntity;
		return this;
	}

	/**
	 * Присвоює ідентифікаційним даним ознаку загального найменування.
	 *
	 * @param commonName	Загальне найменування суб'єкта.
	 * @return	Посилання на поточний об'єкт.
	 * @throws	IllegalArgumentException	Метод кидає виняток типу IllegalArgumentException, якщо переданий аргумент не задовольняє умовам коректності.
	 */
	public X500NameBuilder setCommonName(String commonName) throws IllegalArgumentException {
		// Each setter trims first and checks the trimmed length in UTF-16 chars. A null argument
		// throws NullPointerException, and a rejected value leaves the previous one in place. The
		// common name must be 2 to 64 chars.
		commonName = commonName.trim();
		if (2 <= commonName.length() && commonName.length() <= 64)
			this.commonName = commonName;
		else
			throw new IllegalArgumentException ("Неприпустима довжина фамілії та ініціалів або назви організаціі.");
		return this;
	}

	/**
	 * Присвоює ідентифікаційним даним фамілію.
	 *
	 * @param surname	Сімейне ім'я суб'єкта.
	 * @return	Посилання на поточний об'єкт.
	 * @throws	IllegalArgumentException	Метод кидає виняток типу IllegalArgumentException, якщо переданий аргумент не задовольняє умовам коректності.
	 */
	public X500NameBuilder setSurname(String surname) throws IllegalArgumentException {
		surname = surname.trim();
		if (1 <= surname.length() && surname.length() <= 64)
			this.surname = surname;
		else
			throw new IllegalArgumentException ("Неприпустима довжина фамілії.");
		return this;
	}

	/**
	 * Присвоює ідентифікаційним даним ім'я та по батькові.
	 *
	 * @param givenName	Ім'я та по батькові суб'єкта.
	 * @return	Посилання на поточний об'єкт.
	 * @throws	IllegalArgumentException	Метод кидає виняток типу IllegalArgumentException, якщо переданий аргумент не задовольняє умовам коректності.
	 */
	public X500NameBuilder setGivenName(String givenName) throws IllegalArgumentException {
		givenName = givenName.trim();
		if (1 <= givenName.length() && givenName.length() <= 64)
			this.givenName = givenName;
		else
			throw new IllegalArgumentException ("Неприпустима довжина ім’я та по батькові.");
		return this;
	}

	/**
	 * Присвоює ідентифікаційним даним назву посади.
	 *
	 * @param title	Посада.
	 * @return	Посилання на поточний об'єкт.
	 * @throws	IllegalArgumentException	Метод кидає виняток типу IllegalArgumentException, якщо переданий аргумент не задовольняє умовам коректності.
	 */
	public X500NameBuilder setTitle(String title) throws IllegalArgumentException {
		title = title.trim();
		if (1 <= title.length() && title.length() <= 64)
			this.title = title;
		else
			throw new IllegalArgumentException ("Неприпустима довжина назви посади.");
		return this;
	}

	/**
	 * Присвоює ідентифікаційним даним назву підрозділу.
	 *
	 * @param organizationalUnitName	Підрозділ.
	 * @return	Посилання на поточний об'єкт.
	 * @throws	IllegalArgumentException	Метод кидає виняток типу IllegalArgumentException, якщо переданий аргумент не задовольняє умовам коректності.
	 */
	public X500NameBuilder setOrganizationalUnitName(String organizationalUnitName) throws IllegalArgumentException {
		organizationalUnitName = organizationalUnitName.trim();
		if (1 <= organizationalUnitName.length() && organizationalUnitName.length() <= 64)
			this.organizationalUnitName = organizationalUnitName;
		else
			throw new IllegalArgumentException ("Неприпустима довжина назви підрозділу організації.");
		return this;
	}

	/**
	 * Присвоює ідентифікаційним даним назву організації.
	 *
	 * @param organizationName	Назва організації.
	 * @return	Посилання на поточний об'єкт.
	 * @throws	IllegalArgumentException	Метод кидає виняток типу IllegalArgumentException, якщо переданий аргумент не задовольняє умовам коректності.
	 */
	public X500NameBuilder setOrganization(String organizationName) throws IllegalArgumentException {
		organizationName = organizationName.trim();
		if (2 <= organizationName.length() && organizationName.length() <= 64)
			this.organizationName = organizationName;
		else
			throw new IllegalArgumentException ("Неприпустима довжина назви організації.");
		return this;
	}

	/**
	 * Присвоює ідентифікаційним даним назву вулиці та будинку.
	 *
	 * @param streetAddress	Назва вулиці та будинку.
	 * @return	Посилання на поточний об'єкт.
	 * @throws	IllegalArgumentException	Метод кидає виняток типу IllegalArgumentException, якщо переданий аргумент не задовольняє умовам коректності.
	 */
	public X500NameBuilder setStreetAddress(String streetAddress) throws IllegalArgumentException {
		streetAddress = streetAddress.trim();
		// The street allows 6 to 64 chars, which is stricter at the low end than the other fields.
		if (6 <= streetAddress.length() && streetAddress.length() <= 64)
			this.streetAddress = streetAddress;
		else
			throw new IllegalArgumentException ("Неприпустима поштова адреса.");
		return this;
	}

	/**
	 * Присвоює ідентифікаційним даним назву міста чи сільського населеного пункта.
	 *
	 * @param localityName	Назва міста чи сільського населеного пункта, до якого відноситься суб'єкт ключа.
	 * @return	Посилання на поточний об'єкт.
	 * @throws	IllegalArgumentException	Метод кидає виняток типу IllegalArgumentException, якщо переданий аргумент не задовольняє умовам коректності.
	 */
	public X500NameBuilder setLocalityName(String localityName) throws IllegalArgumentException {
		localityName = localityName.trim();
		if (2 <= localityName.length() && localityName.length() <= 64)
			this.localityName = localityName;
		else
			throw new IllegalArgumentException ("Неприпустима довжина назви міста або селища.");
		return this;
	}

	/**
	 * Присвоює ідентифікаційним даним назву області.
	 *
	 * @param stateOrProvinceName	Область.
	 * @return	Посилання на поточний об'єкт.
	 * @throws	IllegalArgumentException	Метод кидає виняток типу IllegalArgumentException, якщо переданий аргумент не задовольняє умовам коректності.
	 */
	public X500NameBuilder setStateOrProvinceName(String stateOrProvinceName) throws IllegalArgumentException {
		stateOrProvinceName = stateOrProvinceName.trim();
		if (2 <= stateOrProvinceName.length() && stateOrProvinceName.length() <= 64)
			this.stateOrProvinceName = stateOrProvinceName;
		else
			throw new IllegalArgumentException ("Неприпустима довжина області.");
		return this;
	}

	/**
	 * Присвоює ідентифікаційним даним країну.
	 *
	 * @param countryCode	Дволітерний код країни.
	 * @return	Посилання на поточний об'єкт.
	 * @throws	IllegalArgumentException	Метод кидає виняток типу IllegalArgumentException, якщо переданий аргумент не задовольняє умовам коректності.
	 */
	public X500NameBuilder setCountryCode(String countryCode) throws IllegalArgumentException {
		// The code is upper-cased before checking, so " ua" is stored as "UA". Only two Latin
		// letters pass.
		countryCode = countryCode.trim().toUpperCase();
		if (countryCode.length() != 2)
			throw new IllegalArgumentException ("Неприпустима довжина коду країни. Довжина коду повинна дорівнювати 2.");
		if (!countryCode.matches ("[A-Z]{2}"))
			throw new IllegalArgumentException ("Неприпустимий формат коду країни.");
		this.countryCode = countryCode;
		return this;
	}

	/**
	 * Присвоює ідентифікаційним даним поштовий код.
	 *
	 * @param postalCode	Поштовий код.
	 * @return	Посилання на поточний об'єкт.
	 * @throws	IllegalArgumentException	Метод кидає виняток типу IllegalArgumentException, якщо переданий аргумент не задовольняє умовам коректності.
	 */
	public X500NameBuilder setPostalCode(String postalCode) throws IllegalArgumentException {
		postalCode = postalCode.trim();
		// Accepts 2 to 10 decimal digits whose value fits a signed int. The text is stored as
		// given, so "01001" keeps its leading zero.
		if (2 <= postalCode.length() && postalCode.length() <= 10) {
			try {
				int value = Integer.parseUnsignedInt (postalCode, 10);
				// parseUnsignedInt returns a negative int above 2147483647, so "3000000000" is
				// rejected here. Above 4294967295 it throws instead.
				if (value < 0)
					throw new IllegalArgumentException ("Неприпустиме значення поштового коду: " + postalCode);
			}
			catch (NumberFormatException e) {
				throw new IllegalArgumentException ("Неприпустимий формат поштового коду.", e);
			}
			// parseUnsignedInt accepts a leading plus sign, so "+123" would pass without this
			// check.
			if (postalCode.charAt (0) == '+' || postalCode.charAt (0) == '-')
				throw new IllegalArgumentException ("Неприпустимий символ у поштовому коді."); // В силу Integer.parseUnsignedInt.
			this.postalCode = postalCode;
		}
		else
			throw new IllegalArgumentException ("Неприпустима довжина поштового коду.");
		return this;
	}

	/**
	 * Puts a backslash before each character of escapableChars, so "Smith, J" becomes "Smith\, J"
	 * and the comma is not read as a separator between name components.
	 */
	private String escapeNameComponent(String str) {
		StringBuilder buf = new StringBuilder ();
		for (int i = 0; i < str.length(); ++i) {
			char c = str.charAt(i);
			for (int index = 0; index < escapableChars.length(); ++index)
				if (c == escapableChars.charAt(index)) {
					buf.append('\\');
					break;
				}
			buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * Повертає ідентифікаційні дані, представлені у форматі розрізненого найменування ідентифікатора X.500.
	 *
	 * @return	Розрізнене найменування.
	 * @throws	IllegalStateException	Метод кидає виняток типу {@link IllegalStateException}, якщо в об'єкт побудови не внесені обов'язкові дані.
	 */
	public X500Principal build() throws IllegalStateException {
		// Components are emitted in the fixed order CN, GIVENNAME, SURNAME, T, OU, O, STREET, L,
		// ST, PostalCode, C. A missing required field throws partway through without changing the
		// builder, so it can be set and build called again.
		final ArrayList<String> nameComponents = new ArrayList<String>();

		if (commonName == null)
			throw new IllegalStateException ("Відсутня фамілія та ініціали або скорочена назва організації.");
		nameComponents.add ("CN=" + escapeNameComponent(commonName));

		if (!corporateEntity) {
			if (givenName == null) {
				if (enforcedCertificate)
					throw new IllegalStateException ("Відсутнє ім'я та побатькові.");
			}
			else
				nameComponents.add ("GIVENNAME=" + escapeNameComponent(givenName));
			if (surname == null) {
				if (enforcedCertificate)
					throw new IllegalStateException ("Відсутня фамілія.");
			}
			else
				nameComponents.add ("SURNAME=" + escapeNameComponent(surname));
		}

		if (title != null)
			nameComponents.add ("T=" + escapeNameComponent(title));
		if (organizationalUnitName != null)
			nameComponents.add ("OU=" + escapeNameComponent(organizationalUnitName));
		// The organization is required only for a corporate entity under enforcement.
		if (organizationName != null)
			nameComponents.add ("O=" + escapeNameComponent(organizationName));
		else if (corporateEntity && enforcedCertificate)
			throw new IllegalStateException ("Відсутня назва організації.");
		if (streetAddress != null)
			nameComponents.add ("STREET=" + escapeNameComponent(streetAddress));
		if (localityName == null) {
			if (enforcedCertificate)
				throw new IllegalStateException ("Відсутня назва міста або селища.");
		}
		else
			nameComponents.add ("L=" + escapeNameComponent(localityName));
		// For Київ or Севастополь, in any case, the region is left out even when set. For any
		// other locality, or none, the region is required under enforcement.
		if (localityName == null || (!localityName.equalsIgnoreCase ("Київ") && !localityName.equalsIgnoreCase ("Севастополь"))) {
			if (stateOrProvinceName == null) {
				if (enforcedCertificate)
					throw new IllegalStateException ("Відсутня назва області.");
			}
			else
				nameComponents.add ("ST=" + escapeNameComponent(stateOrProvinceName));
		}
		// The postal and country codes are not escaped, since their setters admit only digits and
		// Latin letters.
		if (postalCode != null)
			nameComponents.add ("PostalCode=" + postalCode);
		if (countryCode == null) {
			if (enforcedCertificate)
				throw new IllegalStateException ("Відсутній код країни.");
		}
		else
			nameComponents.add ("C=" + countryCode);

		// Components are joined with ", ", and CN is always present.
		final StringBuilder sb = new StringBuilder ();
		final Iterator<String> iterator = nameComponents.iterator();
		while (iterator.hasNext()) {
			sb.append (iterator.next());
			if (iterator.hasNext())
				sb.append (", ");
		}
		final String x500NameString = sb.toString ();
		final HashMap<String,String> map = new HashMap<String,String>();
		// X500Principal does not parse the PostalCode keyword by itself, so this map resolves it
		// to attribute OID 2.5.4.17.
		map.put ("POSTALCODE", "2.5.4.17"); // Для обробки класом X500Principal.
		return new X500Principal (x500NameString, map);
	}

	/**
	 * Set only by the constructor.
	 */
	private boolean enforcedCertificate;

	private String
		commonName,
		surname,
		givenName,
		title,
		organizationalUnitName,
		organizationName,
		streetAddress,
		localityName,
		stateOrProvinceName,
		countryCode,
		postalCode;

	private boolean corporateEntity;
	private static final String escapableChars = ",=\\+<>;\"";
}
