package com.lorrivel.ccx509.core.certs;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509ConfigException;

import java.util.Properties;

import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERUTF8String;
import ply.bouncycastle.asn1.x509.X509ExtensionsGenerator;

/**
 * Binds one configuration key to one certificate extension, which has an OID, a criticality flag
 * and one way to encode the value as ASN.1.
 */
public class X509ExtensionTemplate {

	/**
	 * Тип значения параметра, шаблона загрузки расширения.
	 */
	public enum X509ExtensionTemplateValueFormat {
		STRING, NUMBER, OCTETS
	};

	/**
	 * Конструктор.
	 * 
	 * @param template_name наименование параметра, шаблона загрузки расширения.
	 * @param oid объектный идентификатор расширения сертификата.
	 * @param x509_critical признак критичности расширения.
	 * @param must_present признак обязательности параметра.
	 * @param format формат значения параметра.
	 */
	public X509ExtensionTemplate(String template_name, DERObjectIdentifier oid, boolean x509_critical,
			boolean must_present, X509ExtensionTemplateValueFormat format) {
		this.template_name = template_name;
		this.oid = oid;
		this.x509_critical = x509_critical;
		this.must_present = must_present;
		this.format = format;
	}

	/**
	 * Добавление расширения в генератор.
	 * 
	 * @param cfg набор параметров, из которого берётся значение расширения.
	 * @param gen генератор расширений.
	 * @throws CCX509ConfigException если отсутствует обязательный параметр.
	 */
	public void add_extension(Properties cfg, X509ExtensionsGenerator gen) throws CCX509ConfigException {
		// When the key is absent and must_present is false, nothing is added to gen and no error
		// is raised.
		String value = cfg.getProperty(template_name);
		if (value == null) {
			if (must_present)
				throw new CCX509ConfigException("Відсутній необхідний параметр '" + template_name + "'");
		} else {
			switch (format) {
			case STRING: {
				DERObject obj = new DERUTF8String(value);
				gen.addExtension(oid, x509_critical, obj);
				break;
			}
			case NUMBER:
				// A non-numeric value, or one outside the int range, throws NumberFormatException,
				// which is not wrapped in CCX509ConfigException.
				int int_value = Integer.parseInt(value);
				DERObject obj = new DERInteger(int_value);
				gen.addExtension(oid, x509_critical, obj);
				break;
			case OCTETS:
				// The value is a hex string that is decoded to raw bytes and wrapped as an OCTET
				// STRING.
				byte[] bytes = DSTUUtils.hexToByteArray(value);
				DERObject o = new DEROctetString(bytes);
				gen.addExtension(oid, x509_critical, o);
				break;
			}
		}
	}

	public String template_name;
	public DERObjectIdentifier oid;
	public boolean x509_critical;
	public boolean must_present;
	public X509ExtensionTemplateValueFormat format;

}
