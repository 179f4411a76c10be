package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.pkcs.X509Attribute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.dstu.DSTUCrl;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Занимається маніпулюванням зі структурою під назвою <code>RevocationValues</code>. Структура даних є такою:
 * 
 * <pre>
 * RevocationValues ::= SEQUENCE {
 *   crlValues          [0]   SEQUENCE OF DSTUCrl OPTIONAL,
 *   ocspValues         [1]   SEQUENCE OF BasicOCSPResponse OPTIONAL,
 *   otherRevVals       [2]   OtherRevVals OPTIONAL
 * }
 * </pre>
 * 
 */
public class RevocationValues extends ASN1Encodable {

	/**
	 * Null means the [0] field is absent. An empty list means it was present but held no CRLs.
	 */
	private ArrayList<DSTUCrl> crlVals;
	private ArrayList<BasicOcspResponse> ocspVals;
	private DERTaggedObject otherRevVals;

	/**
	 * Ця версія конструктора приймає колекцію ocsp-відповідей.
	 * 
	 * @param ocspVals
	 *            колекція ocsp-відповідей.
	 */
	public RevocationValues(Collection<BasicOcspResponse> ocspVals) {
		// At least one OCSP response is required, so this constructor always yields a non-empty
		// [1] field.
		if (ocspVals.isEmpty()) {
			throw new IllegalArgumentException("RevocationValues: пуста послідовність не дозволяється.");
		}

		// The caller's collection is copied, so later changes to it do not reach this object.
		this.ocspVals = new ArrayList<BasicOcspResponse>(ocspVals);
		this.crlVals = null;
		this.otherRevVals = null;
	}

	/**
	 * Ця версія конструктора приймає об'єкт {@link ASN1Sequence}, що його необхідно розібрати.
	 * 
	 * @param seq
	 *            об'єкт {@link ASN1Sequence}, що його необхідно розібрати.
	 */
	public RevocationValues(ASN1Sequence seq) {
		// Each of the three optional fields may appear at most once, and at least one must be
		// present, so only sizes 1 to 3 are accepted.
		if (seq.size() != 0 && seq.size() <= 3) {
			for (int index = 0; index < seq.size(); index++) {
				final DEREncodable o = seq.getObjectAt(index);

				if (!(o instanceof DERTaggedObject)) {
					throw new IllegalArgumentException(String.format(
							"RevocationValues: неприпустимий тип об'єкта: %s.", o.getClass().getName()));
				}

				final DERTaggedObject tagged = (DERTaggedObject) o;

				final int tagNo = tagged.getTagNo();
				// Tag numbers other than 0, 1 and 2 match no case and are skipped without being
				// stored.
				switch (tagNo) {
					case 0: {
						// The non-null field marks a tag already seen, so a repeated tag is
						// rejected.
						if (this.crlVals != null) {
							throw new IllegalArgumentException(String.format(
									"RevocationValues: декілька об'єктів з однаковим номером тега %d.",
									tagged.getTagNo()));
						}
						// The tag is explicit, so the inner SEQUENCE is read from inside the
						// tagged object.
						final ASN1Sequence seqCrls = ASN1Sequence.getInstance(tagged, true);

						@SuppressWarnings("rawtypes") final Enumeration en = seqCrls.getObjects();

						this.crlVals = new ArrayList<DSTUCrl>();
						while (en.hasMoreElements()) {
							final DSTUCrl crl = DSTUCrl.getInstance(en.nextElement());
							this.crlVals.add(crl);
						}
					}
						break;
					case 1: {
						if (this.ocspVals != null) {
							throw new IllegalArgumentException(String.format(
									"RevocationValues: декілька об'єктів з однаковим номером тега %d.",
									tagged.getTagNo()));
						}
						final ASN1Sequence seqResp = ASN1Sequence.getInstance(tagged, true);

						@SuppressWarnings("rawtypes") final Enumeration en = seqResp.getObjects();

						// A present but empty [1] sequence leaves a non-null empty list, so
						// hasOcspVals() then returns true.
						this.ocspVals = new ArrayList<BasicOcspResponse>();
						while (en.hasMoreElements()) {
							final BasicOcspResponse ocspResp = BasicOcspResponse.getInstance(en.nextElement());
							this.ocspVals.add(ocspResp);
						}
					}
						break;
					case 2: {
						if (this.otherRevVals != null) {
							throw new IllegalArgumentException(String.format(
									"RevocationValues: декілька об'єктів з однаковим номером тега %d.",
									tagged.getTagNo()));
						}
						// The whole tagged object is kept as is and re-emitted unchanged by
						// toASN1Object().
						this.otherRevVals = tagged;
					}
						break;
					}
			}
		} else {
			throw new IllegalArgumentException(String.format("RevocationValues: неприпустима довжина послідовності: %d.",
					seq.size()));
		}
	}

	/**
	 * Повертає об'єкт {@link RevocationValues}, що отриманий шляхом кастингу {@link RevocationValues#getInstance(java.lang.Object) Метод getInstance починає
	 * своє виконання з того, що перевіряє поточний об'єкт. Якщо він є об'єктом {@link RevocationValues}, що виконує його зведення до відповідного типу і
	 * повертає його. Якщо він не є об'єктом {@link RevocationValues}, то метод перевіряє же він є типом {@link ASN1Sequence}, що у свою чергу виконує
	 * його матеріалізацію. В іншому випадку метод кидає виключну ситуацію {@link IllegalArgumentException}, що свідчить про помилку.
	 * 
	 * @param obj
	 *            об'єкт, на основі якого необхідно побудувати об'єкт {@link RevocationValues}.
	 * @return об'єкт {@link RevocationValues}, що побудований на основі об'єкта <code>obj</code>.
	 */
	public static RevocationValues getInstance(final Object obj) {
		// Null is passed through and returned as null.
		if (obj == null || obj instanceof RevocationValues) {
			return (RevocationValues) obj;
		} else if (obj instanceof ASN1Sequence) {
			return new RevocationValues((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException("RevocationValues: непідтримуваний об'єкт у фабриці: "
				+ obj.getClass().getName());
	}

	/**
	 * Повертає колекцію сертифікатів-відгуків. Якщо сертифікатів-відгуків СRL немає, то повертає пуску колекцію.
	 * 
	 * @return колекціїю сертифікатних відгуків.
	 */
	public Collection<? extends DSTUCrl> getCrlVals() {

		if (this.crlVals == null) {
			return Collections.emptyList();
		}

		// The internal list itself is returned, not a copy.
		return this.crlVals;
	}

	/**
	 * Перевіряє наявність ocsp-відповідей. Якщо вони існують, то повертає <code>true</code>. В іншому випадку <code>false</code>.
	 * 
	 * @return значення <code>true</code>, якщо є ocsp-відповіді. В іншому випадку <code>false</code>.
	 */
	public boolean hasOcspVals() {
		if (this.ocspVals != null) {
			return true;
		}
		return false;
	}

	/**
	 * Повертає колекцію ocsp-відгуків. Якщо ocsp-відгуків немає, то повертає пуску колекцію.
	 * 
	 * @return колекецію ocsp-відгуків.
	 */
	public Collection<? extends BasicOcspResponse> getOcspVals() {

		if (this.ocspVals == null) {
			return Collections.emptyList();
		}

		return this.ocspVals;
	}

	@Override
	public DERObject toASN1Object() {
		final ASN1EncodableVector v = new ASN1EncodableVector();

		// Fields are always emitted in tag order 0, 1, 2, whatever order they were parsed in.
		// Empty lists are omitted.
		if (this.crlVals != null && !this.crlVals.isEmpty()) {
			final ASN1EncodableVector vCrls = new ASN1EncodableVector();
			for (DSTUCrl crl : this.crlVals) {
				vCrls.add(crl);
			}

			final DERSequence seq = new DERSequence(vCrls);
			v.add(new DERTaggedObject(true, 0, seq));
		}

		if (this.ocspVals != null && !this.ocspVals.isEmpty()) {
			final ASN1EncodableVector vOcsp = new ASN1EncodableVector();
			for (BasicOcspResponse resp : this.ocspVals) {
				vOcsp.add(resp);
			}

			final DERSequence seq = new DERSequence(vOcsp);
			v.add(new DERTaggedObject(true, 1, seq));
		}

		if (this.otherRevVals != null) {
			v.add(this.otherRevVals);
		}

		// This check runs only with assertions enabled. It depends on the constructors having
		// stored at least one non-empty field.
		assert v.size() != 0 : "Sequence must not be empty.";

		return new DERSequence(v);
	}

	/**
	 * Генерує атрибут з ідентифікатором id_aa_ets_revocationValues.
	 * 
	 * @return об'єкт {@link X509Attribute}.
	 */
	public X509Attribute toAttribute() {
		return new X509Attribute(PKCSObjectIdentifiers.id_aa_ets_revocationValues, this);
	}
}
