/*
 * Holds a PKCS#12 SafeContents as a mutable list of SafeBag objects. getInstance decodes each
 * element through SafeBag.getInstance. toASN1Object encodes the list in its current order, with
 * each bag encoding itself.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

import java.util.ArrayList;
import java.util.List;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;

/**
 * Таблиця SafeBag контейнера PKCS#12 (RFC 7292, розділ 4.2).
 * <pre>
 * SafeContents ::= SEQUENCE OF SafeBag
 * </pre>
 * Список getBagList() змінюється на місці (PfxObjectLocation додає, замінює та видаляє
 * елементи), кодування завжди будується з поточного вмісту списку.
 */
public class SafeContents extends ASN1Encodable {

	protected ArrayList<SafeBag> bagList;

	/**
	 * Приймає SafeContents або ASN1Sequence. Помилка у будь-якому SafeBag, як і інший тип
	 * об'єкту, дає IllegalArgumentException.
	 */
	public static SafeContents getInstance(Object obj)
	{
		// A table that is already decoded is returned unchanged.
		if (obj instanceof SafeContents)
		{
			return (SafeContents) obj;
		}
		
		if (obj instanceof ASN1Sequence)
		{
			ASN1Sequence seq = (ASN1Sequence) obj;
			SafeContents sc = new SafeContents();
			
			// An empty SEQUENCE yields an empty table. The first bag that fails to parse aborts
			// the whole decode with its exception.
			for (int index = 0; index < seq.size(); index++)
			{
				sc.bagList.add(SafeBag.getInstance(seq.getObjectAt(index)));
			}
			
			return sc;
		}
		
		throw new IllegalArgumentException("SafeContents: непідтримуваний тип об'єкту: "
				+ (obj == null ? "null" : obj.getClass().getName()));
	}

	/**
	 * Порожня таблиця.
	 */
	public SafeContents()
	{
		bagList = new ArrayList<SafeBag>();
	}

	public List<SafeBag> getBagList()
	{
		// Returns the live list, not a copy, so edits to it change what toASN1Object produces.
		return bagList;
	}

	@Override
	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		
		for (SafeBag bag : bagList)
		{
			v.add(bag);
		}
		
		return new DERSequence(v);
	}
}
