package com.lorrivel.ccx509.core.tsa;

import com.lorrivel.ccx509.CCX509TimeStampResponse;
import com.lorrivel.ccx509.core.utils.DERStringFactory;

import java.io.IOException;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERString;

/**
 * Відповідь TSA-проксі на запит штампування.
 */
public class TsaProxyResponse extends ASN1Encodable {
	
	protected String error_message;
	
	protected byte[] response_bytes;
	
	/**
	 * Перевіряє на предмет помилки.
	 * @return Значення <b>true</b>, якщо помилка відсутня; значення <b>false</b>, якщо помилка є і викликання {@link TsaProxyResponse#get_error_message()} поверне її текст, а {@link TsaProxyResponse#get_response_bytes()} поверне <b>null</b>.
	 */
	public boolean succeeded() {
		// Success is decided only by whether error_message is null, so an instance built from a
		// null byte array still reports success.
		if (error_message == null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Повертає відповідь TSA-сервера, закодовану в ASN.1-форматі (цей метод слід викликати якщо {@link TsaProxyResponse#succeeded()} повернула значення <b>true</b>)
	 * @return Байтовий масив TimeStampResponse - відповіді TSA-сервера, закодований у ASN.1-форматі.
	 */
	public byte[] get_response_bytes() {
		return this.response_bytes;
	}
	
	/**
	 * Повертає повідомлення про помилку (цей метод слід викликати якщо {@link TsaProxyResponse#succeeded()} повернула значення <b>false</b>).
	 * @return Повідомлення про помилку.
	 */
	public String get_error_message() {
		return this.error_message;
	}

	/**
	 * Створює об'єкт відповіді TSA-проксі із закодованого байтового масиву, ASN.1-секвенції або існуючого об'єкта.
	 * 
	 * @param source Масив, що містить закодовану відповідь TSA-проксі, ASN.1-секвенція або об'єкт відповіді.
	 * @return Об'єкт відповіді TSA-проксі або <b>null</b>, якщо {@code source} дорівнює <b>null</b>.
	 * @throws IllegalArgumentException Помилка розбору.
	 */
	public static TsaProxyResponse getInstance(Object source) {
		if (source == null) {
			return null;
		}
		
		// An existing instance is returned as is, not copied.
		if (source instanceof TsaProxyResponse) {
			return (TsaProxyResponse)source;
		} else if (source instanceof ASN1Sequence) {
			return new TsaProxyResponse((ASN1Sequence)source);
		} else if (source instanceof byte[]) {
			try {
				ASN1InputStream ais = new ASN1InputStream((byte[])source);
				// Only the first encoded object is read, and any bytes after it are not looked at.
				DERObject obj = ais.readObject();
				if (obj == null) {
					throw new IllegalArgumentException("Неприпустимий формат відповіді TSA-проксі.");
				}
				// Recursing sends the decoded object through the type checks above, so a decoded
				// object that is not a sequence ends in the unsupported-type exception.
				return getInstance(obj);
				
			} catch (IOException e) {
				throw new IllegalArgumentException("Неприпустимий формат відповіді TSA-проксі.", e);
			}
		}
		
		throw new IllegalArgumentException("TsaProxyResponse: непідтримуваний об'єкт у фабриці: " + source.getClass().getName());
	}
	
	/**
	 * Розбирає відповідь TSA-проксі із її ASN-представлення
	 * @param seq ASN-секвенція, у якій закодовано TSA-відповідь
	 * @throws IllegalArgumentException Помилка розбору.
	 */
	public TsaProxyResponse(ASN1Sequence seq) {
		// Проста перевірка формату
		if (seq.size() < 1) {
			throw new IllegalArgumentException("Неприпустима кількість об'єктів у відповіді TSA-прокси: " + seq.size());
		}
		
		// Only element 0 is used, and further elements in the sequence are ignored.
		DEREncodable obj = seq.getObjectAt(0);
		// OCTET STRING - необроблена відповідь сервера позначок часу; рядок (DERString) - повідомлення про помилку TSA-проксі.
		if (obj instanceof DERString) {
			DERString str = (DERString)obj;
			this.error_message =  str.getString();
			this.response_bytes = null;
			
		} else if (obj instanceof DEROctetString) {
			this.error_message =  null;
			DEROctetString ostr =  (DEROctetString)obj;
			this.response_bytes = ostr.getOctets();
			
		} else {
			throw new IllegalArgumentException("Неприпустимий формат відповіді TSA-проксі: " + obj.getClass().getName());
		}
	}
	
	/**
	 * Створює відповідь TSA-проксі із повідомленням про помилку.
	 * 
	 * @param error_message Текст помилки.
	 */
	public TsaProxyResponse(String error_message) {
		this.error_message = error_message;
		this.response_bytes = null;
	}
	
	/**
	 * Створює відповідь TSA-проксі із відповіді TSA-серверу, обгорнутої об'єктом CCX509TimeStampResponse.
	 * 
	 * @param response Відповідь TSA-серверу.
	 */
	public TsaProxyResponse(CCX509TimeStampResponse response) {
		this.error_message = null;
		this.response_bytes = response.getEncoded();
	}
	
	/**
	 * Створює об'єкт відповіді TSA-проксі із байтового масиву відповіді TSA-серверу.
	 * 
	 * @param response_bytes Масив, що містить закодовану відповідь TSA-серверу.
	 */
	public TsaProxyResponse(byte[] response_bytes) {
		this.error_message = null;
		this.response_bytes = response_bytes;
	}

	@Override
	public DERObject toASN1Object() {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		// The error message takes precedence. This yields the same one-element layout that the
		// sequence constructor parses back: a string for an error, an octet string for server
		// bytes.
		if (this.error_message != null) {
			ASN1Object str = DERStringFactory.getInstance(error_message);
			vector.add(str);
		} else {
			vector.add(new DEROctetString(response_bytes));
		}
		return new DERSequence(vector);
	}

}
