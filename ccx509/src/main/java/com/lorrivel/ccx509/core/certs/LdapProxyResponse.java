package com.lorrivel.ccx509.core.certs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.DERUTF8String;

/**
 * Response to LdapProxyRequest: a SEQUENCE whose first element is either an error string or a
 * SEQUENCE of LdapSearchResultAttribute. A null error message means success.
 */
public class LdapProxyResponse extends ASN1Encodable
{
	//	Сообщение об ошибке
	//	Присутствует если ошибка запроса, в противоположном случае - null
	private String error_msg;
	
	//	Массив "тега" - "значения"
	private ArrayList<LdapSearchResultAttribute> attributes;
	
	//	Удачный запрос?
	public boolean succeeded()
	{
		if(error_msg == null)
			return true;
		return false;
	}
	
	//	Сообщение об ошибке
	public String get_error_msg()
	{
		return error_msg;
	}
	
	//	Массив аттрибутов
	public LdapSearchResultAttribute[] get_attributes()
	{
		// Only for a succeeded response, since a failed one holds no list. A new array is
		// returned, so changing it does not change the response.
		LdapSearchResultAttribute[] attrs = new LdapSearchResultAttribute[attributes.size()];
		return attributes.toArray(attrs);
	}
	
	public static LdapProxyResponse getInstance(Object o)
	{
		//	Если аргумент null
		if(o == null)
			return null;

		//	Если уже LdapProxyResponse
		if(o instanceof LdapProxyResponse)
			return (LdapProxyResponse) o;
		
		//	Если уже SEQUENCE, то создаем на ее основании
		if(o instanceof ASN1Sequence)
			return new LdapProxyResponse((ASN1Sequence) o);	
		
		//	Если массив байт, считаем DER-последовательностью
		//	Получаем из этой последовательности SEQUENCE и создаем на его основании
		if(o instanceof byte[])
		{
			// Only the first DER object is read; the finally block closes the stream on every
			// path.
			try
			{
				//	Открываем ASN-поток из массива байт
				ASN1InputStream ais = new ASN1InputStream((byte[]) o);
				
				try
				{
					//	Читаем последовательность
					DERObject obj = ais.readObject();
					if(obj == null)
						throw new IllegalArgumentException("LdapProxyResponse: неприпустимий формат відповіді.");
					if(!(obj instanceof ASN1Sequence))
						throw new IllegalArgumentException("LdapProxyResponse: неприпустимий тип об'єкту у відповіді: " + obj.getClass().getName());
					
					//	Конвертируем в ASN1Sequence
					ASN1Sequence seq = (ASN1Sequence) obj;
					
					return new LdapProxyResponse(seq);
				}
				finally
				{
					//	Закрываем поток
					ais.close();
				}
			}
			catch(IOException e)
			{
				throw new IllegalArgumentException("LdapProxyResponse: неприпустимий формат: " + e.getMessage());
			}

		}
		throw new IllegalArgumentException("LdapProxyResponse: неприпустимий об'єкт у фабриці: " + o.getClass().getName());
	}
	
	//	Пустой удачный конструктор
	public LdapProxyResponse()
	{
		error_msg = null;
		attributes = new ArrayList<LdapSearchResultAttribute>();
	}
	
	//	Конструктор с ответом об ошибке
	public LdapProxyResponse(String error_msg)
	{
		this.error_msg = error_msg;
		// A failed response holds no list, which is why add() refuses it.
		attributes = null;
	}
	
	//	Конструктор на основании SEQUENCE
	public LdapProxyResponse(ASN1Sequence seq)
	{	
		// this() creates the empty list that add() below relies on.
		this();
		
		// Only the first element is used and later ones are ignored. An empty attribute SEQUENCE
		// gives a succeeded response with no attributes.
		if(seq.size() < 1)
			throw new IllegalArgumentException("LdapProxyResponse: неприпустимий розмір SEQUENCE: " + seq.size());

		//	Получаем первый элемент
		DEREncodable obj = seq.getObjectAt(0);
		
		//	Если уже DERString
		if(obj instanceof DERString)
		{
			//	Получаем сообщение об ошибке
			DERString str = (DERString) obj;
			error_msg = str.getString();
			
			//	Атрибуты отсутствуют
			attributes = null;
		}
		else if(obj instanceof ASN1Sequence)
		{
			//	Первый элемент - это массив атрибутов (аттрибут - это SEQUENCE)
			ASN1Sequence seq_attributes = (ASN1Sequence) obj;
			
			//	Перебираем все атрибуты
			for(Enumeration en = seq_attributes.getObjects(); en.hasMoreElements();)
			{
				Object element =en.nextElement();
				LdapSearchResultAttribute attr = LdapSearchResultAttribute.getInstance(element);
				add(attr);
			}
		}
		else
			throw new IllegalArgumentException("LdapProxyResponse: неприпустимий тип об'єкту у відповіді: " + obj.getClass().getName());
	}
	
	//	Добавление атрибута
	public void add(LdapSearchResultAttribute attribute)
	{
		// Must come before the add, because a failed response has a null list.
		if(!succeeded())
			throw new IllegalStateException("Спроба додати атрибут у той час як пошук позначено як завершений із помилкою");

		attributes.add(attribute);
	}
	
	/**
	 *	DERObject
	 * */
	@Override
	public DERObject toASN1Object()
	{
		//	Создаем вектор
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		//	Если не ошибка - то добавляем массив аттрибутов
		if(this.succeeded())
		{
			//	Создаем вектор аттрибутов
			ASN1EncodableVector v_attributes = new ASN1EncodableVector();
			// Attributes are written in insertion order. An error is written as UTF8String, and
			// the decoder accepts any DERString.
			for(Iterator<LdapSearchResultAttribute> en = attributes.iterator(); en.hasNext();)
				v_attributes.add(en.next());
			
			//	Добавляем атрибуты
			DERSequence seq_attributes = new DERSequence(v_attributes);
			v.add(seq_attributes);
		}
		else
			v.add(new DERUTF8String(error_msg));
		
		
		//	DERSequence
		DERSequence seq = new DERSequence(v);
		
		return seq;
	}
}
