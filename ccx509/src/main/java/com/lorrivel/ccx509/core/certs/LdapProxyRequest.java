/*
 * Holds an LDAP search request (a filter, the attributes to fetch, and optionally a server URL,
 * base DN and login/password) and converts it to and from DER. The layout is SEQUENCE { filter
 * string, SEQUENCE of attribute strings, optional SEQUENCE of explicitly tagged parameters: [0]
 * server, [1] base DN, [2] SEQUENCE { login, password } }. Instances come from the field
 * constructor, or from getInstance given an existing request, a sequence or DER bytes.
 * toASN1Object writes the same layout that the sequence constructor reads.
 */
package com.lorrivel.ccx509.core.certs;

import com.lorrivel.ccx509.core.utils.DERStringFactory;

import java.io.IOException;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1String;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;
import ply.bouncycastle.asn1.DERTaggedObject;

public class LdapProxyRequest extends ASN1Encodable
{
	//	URL сервера, на котором следует искать
	protected String server;
	//	Точка входа в дереве для запроса
	protected String base_dn;
	//	Фильтр сервера
	protected String filter;
	//	Список запрашиваемых атрибутов
	protected String[] attributes;
	//	Логин пользователя
	protected String login;
	/**
	 * Set only when login is non-null. The field constructor turns a missing password into an
	 * empty string.
	 */
	protected String password;
	
	public String get_server()
	{
		return server;
	}
	public String get_base_dn()
	{
		return base_dn;
	}
	public String get_filter()
	{
		return filter;
	}
	public String[] get_attributes()
	{
		return attributes;
	}
	public String get_login()
	{
		return login;
	}
	public String get_password()
	{
		return password;
	}
	
	/**
	 * Returns null for null. Any other type that is not a request, sequence or byte array throws
	 * IllegalArgumentException.
	 */
	public static LdapProxyRequest getInstance(Object o)
	{
		if(o == null)
			return null;
		
		//	Если уже наш класс - то возвращаем
		if(o instanceof LdapProxyRequest)
			return (LdapProxyRequest) o;
		
		//	Если SEQUENCE, то на его основании создаем
		//	Считаем, что правильная последовательность
		if(o instanceof ASN1Sequence)
			return new LdapProxyRequest((ASN1Sequence) o);
		
		//	Если массив байт, то считаем DER-последовательностью, на основании которого создаем
		if(o instanceof byte[])
		{
			// A top-level object that is not a sequence raises ClassCastException, and empty input
			// gives null, which becomes an IOException. Both end as IllegalArgumentException.
			try
			{
				//	Создаем ASN-поток
				ASN1InputStream ais = new ASN1InputStream((byte[]) o);
				
				//	Читаем SEQUENCE
				ASN1Sequence seq = (ASN1Sequence) ais.readObject();
				
				//	Закрываем поток
				ais.close();
				
				//	Если ничего не прочитали
				if(seq == null)
					throw new IOException();

				return new LdapProxyRequest(seq);
			}
			catch(IOException e)
			{
				throw new IllegalArgumentException("LdapProxyRequest: неприпустимий формат запиту");
			}
			catch(ClassCastException e)
			{
				throw new IllegalArgumentException("LdapProxyRequest: неприпустимий формат запиту");
			}
		}
		
		//	Иначе - ошибка
		throw new IllegalArgumentException("Непідтримуваний тип об'єкту у фабриці: " + o.getClass().getName());
	}
	
	//	Конструктор 
	public LdapProxyRequest(String server, String base_dn, String filter, String[] attributes, String login, String password)
	{
		this.server = server;
		this.base_dn = base_dn;
		this.filter = filter;
		this.attributes = attributes;
		
		// Login is trimmed, and a blank one becomes null, e.g. "  " gives "" and then null. In
		// that case any password given is dropped. With login "bob" and a null password, password
		// becomes "", so the login pair always has two strings.
		this.login = null;
		this.password = null;
		
		if(login != null)
		{
			this.login = login.trim();
			if(this.login.equals(""))
				this.login = null;
		}
		if(this.login != null)
		{
			if(password == null)
				this.password = "";
			else
				this.password = password.trim();
		}
	}
	
	//	Конструктор из SEQUENCE
	public LdapProxyRequest(ASN1Sequence seq)
	{
		// The filter and attribute list are required, and the connection parameters are optional.
		// Any element of the wrong type raises ClassCastException, which is rethrown as
		// IllegalArgumentException. Fields not found in the input stay null.
		try
		{	
			if(seq.size() < 2)
				throw new IllegalArgumentException("Неприпустима кількість елементів у запиті: " + seq.size());

			//	Перебираем элементы SEQUENCE
			int index = 0;
			
			DEREncodable o =seq.getObjectAt(index ++);
			DERString s = (DERString) o;				
			filter = s.getString();
		
			//	Атрибуты
			ASN1Sequence attrs_seq = (ASN1Sequence) seq.getObjectAt(index++);
			
			// The array is sized from the sequence, so each enumerated string fills exactly one
			// slot.
			attributes = new String[attrs_seq.size()];
			Enumeration en = attrs_seq.getObjects();
			int i = 0;
			while(en.hasMoreElements())
			{
				s = (DERString) en.nextElement();
				attributes[i ++] = s.getString();
			}

			//	Если присутствуют некоторые параметры связи
			if(index < seq.size())
			{
				//	Параметри зв'язку
				ASN1Sequence seq_params = (ASN1Sequence) seq.getObjectAt(index ++);
				
				//	Перебираем элементы параметров
				for(int seq_params_index = 0; seq_params_index < seq_params.size(); seq_params_index++)
				{
					//	Получаем тегированный объект
					ASN1TaggedObject tagged = DERTaggedObject.getInstance(seq_params.getObjectAt(seq_params_index));
					
					DERObject obj = tagged.getObject();
					
					// Tag numbers other than 0, 1 and 2 fall through the switch and are skipped.
					// Unlike the field constructor, the login and password under tag 2 are not
					// trimmed.
					switch(tagged.getTagNo())
					{
						//	URL сервера
						case 0:
							// A blank server is stored as null, so toASN1Object leaves it out when
							// re-encoding.
							server = ((ASN1String) obj).getString().trim();
							if(server.equals(""))
								server = null;
							break;
						//	Корень дерева
						case 1:
							base_dn = ((ASN1String) obj).getString().trim();
							if(base_dn.equals(""))
								base_dn = null;
							break;
						//	Логин и пароль
						case 2:
							ASN1Sequence seq_login = (ASN1Sequence) obj;
							if(seq_login.size() != 2)
								throw new IllegalArgumentException("Неприпустимий формат параметрі автентифікаціі");
							login = ((ASN1String) seq_login.getObjectAt(0)).getString();
							password = ((ASN1String) seq_login.getObjectAt(1)).getString();
							break;
					}
				}
			}
		}
		catch(ClassCastException e)
		{
			throw new IllegalArgumentException("Неприпустимий формат запиту.", e);
		}
	}
	
	/**
	 *	DERObject
	 * */
	@Override
	public DERObject toASN1Object()
	{
		//	Создаем вектор
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		//	Фильтр
		v.add(DERStringFactory.getInstance(filter));
		
		//	Атрибуты
		ASN1EncodableVector v_attrs = new ASN1EncodableVector();
		// The attributes array must be non-null here. An empty array encodes as an empty SEQUENCE,
		// which the decoder accepts.
		for(int i = 0; i < attributes.length; i++)
			v_attrs.add(DERStringFactory.getInstance(attributes[i]));
		
		v.add(new DERSequence(v_attrs));
		
		//	Если присутствуют по крайней мере один параметр зв'язку
		if(server != null || base_dn != null || login != null)
		{
			// Parameters are written in tag order 0, 1, 2, each only when its field is non-null.
			ASN1EncodableVector v_params = new ASN1EncodableVector();
			
			//	Параметры
			//	Если указан сервер
			if(server != null)
			{
				DERTaggedObject tagged = new DERTaggedObject(true, 0, DERStringFactory.getInstance(server));
				v_params.add(tagged);
			}
			if(base_dn != null)
				v_params.add(new DERTaggedObject(true, 1, DERStringFactory.getInstance(base_dn)));
			if(login != null)
			{
				ASN1EncodableVector login_params = new ASN1EncodableVector();
				// This local variable shadows the field. A null password is written as "", so the
				// login SEQUENCE always has the two elements that the decoder requires.
				String password;
				if(this.password == null)
					password = "";
				else
					password = this.password;
				login_params.add(DERStringFactory.getInstance(login)); 
				login_params.add(DERStringFactory.getInstance(password));
				DERTaggedObject tagged = new DERTaggedObject(true, 2, new DERSequence(login_params));
				v_params.add(tagged);
			}
			
			// The parameter SEQUENCE is added only when at least one parameter exists. Otherwise
			// the output has just two elements, the minimum that the sequence constructor accepts.
			v.add(new DERSequence(v_params));
		}
		
		//	DERSequence
		DERSequence seq = new DERSequence(v);
		
		return seq;
	}
}
