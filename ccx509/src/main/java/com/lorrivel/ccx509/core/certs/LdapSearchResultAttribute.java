package com.lorrivel.ccx509.core.certs;

import com.lorrivel.DSTU4145Core.DSTUUtils;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.DERUTF8String;

/**
 * One search result attribute: SEQUENCE { id string, OCTET STRING value } with exactly two
 * elements.
 */
public class LdapSearchResultAttribute extends ASN1Encodable
{
	// Идентификатор
	private String id;
	//	Значение
	private byte[] value;
		
	public String getId()
	{
		return id;
	}
	public byte[] getValue()
	{
		return value;
	}
	
	//	Получить из DERObject
	public static LdapSearchResultAttribute getInstance(Object o)
	{
		//	Если аргумент null
		if(o == null)
			return null;
	
		//	LdapSearchResultAttribute?
		if(o instanceof LdapSearchResultAttribute)
			return (LdapSearchResultAttribute) o;
		
		//	Если SEQUENCE
		if(o instanceof ASN1Sequence)
		{
			//	Получаем SEQUENCE
			ASN1Sequence seq = (ASN1Sequence) o;
			
			//	Длина должна быть два
			if(seq.size() != 2)
				throw new IllegalArgumentException("LdapSearchResultAttribute: неприпустима довжина SEQUENCE: " + seq.size());
			
			//	Типы данных
			try
			{
				// Types are checked by cast, and a wrong type becomes IllegalArgumentException.
				// Any DERString is accepted for the id, though UTF8String is written.
				DERString str_id = (DERString) seq.getObjectAt(0);
				DEROctetString ostr_value = (DEROctetString) seq.getObjectAt(1);
				
				//	Формируем атрибут
				return new LdapSearchResultAttribute(str_id.getString(), ostr_value.getOctets());
			}
			catch(ClassCastException e)
			{
				throw new IllegalArgumentException("LdapSearchResultAttribute: неприпустимий формат даних");
			}
		}

		//	Если массив байт, считаем DER-последовательностью
		//	Получаем из этой последовательности SEQUENCE и создаем на его основании
		if(o instanceof byte[])
		{
			//	Открываем массив байт
			byte[] bytes = (byte[]) o;
			
			//	Открываем ASN-поток
			ASN1InputStream ais = new ASN1InputStream(bytes);
			
			try
			{
				//	Читаем последовательность
				DERObject obj = ais.readObject();
				
				//	Закрываем поток
				ais.close();
				
				//	Если ничего не прочитали
				if(obj == null)
					throw new IllegalArgumentException("LdapSearchResultAttribute: неприпустимий формат даних.");
				
				// Goes back through the SEQUENCE branch. A decoded object of any other type
				// reaches the final throw naming its class.
				return getInstance(obj);
			}
			catch(IOException e)
			{
				throw new IllegalArgumentException("LdapSearchResultAttribute: неприпустимий формат даних.");
			}
		}
		
		//	Не удалось узнать
		throw new IllegalArgumentException("LdapSearchResultAttribute: невідомий об'єкт у фабриці: " + o.getClass().getName());
	}
	
	//	Конструктор
	public LdapSearchResultAttribute(String id, byte[] value)
	{
		// The array is stored by reference and getValue returns the same array, so later changes
		// to it show in the attribute.
		this.id = id;
		this.value = value;
	}
	/**
	 *	DERObject
	 * */
	@Override
	public DERObject toASN1Object()
	{
		//	Создаем вектор
		ASN1EncodableVector v = new ASN1EncodableVector();
	
		//	Добавляем элементы
		v.add(new DERUTF8String(id));
		v.add(new DEROctetString(value));
		
		//	DERSequence
		return new DERSequence(v);
	}
	
	@Override
	public String toString()
	{
		// An id "mail" with a 3-byte value gives "id='mail'value(3)=" followed by the hex of those
		// bytes.
		String s = "id='" + id + "'" + "value" + "(" + value.length + ")=" + DSTUUtils.toHex(value);

		return s;
	}
}
