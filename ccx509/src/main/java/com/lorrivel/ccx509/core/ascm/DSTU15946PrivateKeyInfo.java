/*
 * Pairs a DSTU 4145 Diffie-Hellman private key with the identifier of its matching public key and
 * converts that pair to and from a PKCS#8 PrivateKeyInfo. getInstance parses an ASN.1 sequence in
 * three parts: curve parameters come from the algorithm identifier, the key value from an INTEGER,
 * and the key identifier from the first value of the subjectKeyIdentifier attribute. toASN1Object
 * builds the same layout in the opposite direction, placing the identifier exactly where
 * getInstance looks for it.
 */
package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.DSTU4145Core.DSTUDHPrivateKey;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import java.security.InvalidKeyException;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERInteger;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.dstu.DSTUDHAlgorithmIdentifier;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import ply.bouncycastle.asn1.x509.X509Extension;

/**
 * Секретный ключ ДСТУ 4145-2002 в структуре PrivateKeyInfo.<b/>
 * Идентификатор соответствующего открытого ключа хранится в атрибуте
 * subjectKeyIdentifier.
 */
public class DSTU15946PrivateKeyInfo extends ASN1Encodable {

    /**
     * Секретный ключ.
     */
    final DSTUDHPrivateKey pri_key;

    /**
     * Идентификатор соответствующего открытого ключа.
     */
    final KeyIdentifier subject_pubkey_id;

    /**
     * Фабрика для десериализации объекта.
     */
    public static DSTU15946PrivateKeyInfo getInstance(Object o) {
        // An existing instance is returned as is, without copying.
        if (o instanceof DSTU15946PrivateKeyInfo) {
            return (DSTU15946PrivateKeyInfo)o;
        }
        if (o instanceof ASN1Sequence) {
            try {
                // A structural mismatch below that surfaces as ClassCastException or
                // InvalidKeyException is rewrapped as IllegalArgumentException, so callers see one
                // exception type for bad input.
                PrivateKeyInfo pki = PrivateKeyInfo.getInstance(o);
                // private -> algorithm
                DSTUDHAlgorithmIdentifier alg_id =
                        DSTUDHAlgorithmIdentifier.getInstance(pki.getAlgorithmId());
                // private -> privateKey
                DERInteger der_pri_key = (DERInteger)pki.getPrivateKey();
                // The key value must be encoded as an INTEGER. getPositiveValue reads its bytes as
                // unsigned, so the key is never negative.
                DSTUDHPrivateKey pri_key = new DSTUDHPrivateKey(
                        alg_id.get_parameters(), der_pri_key.getPositiveValue());
                // private -> attributes
                ASN1Set attrs = pki.getAttributes();
                // Attributes are mandatory because the public key identifier is stored only there.
                if (attrs == null)
                    throw new IllegalArgumentException(
                            "Отсутствует идентификатор ключа.");
                KeyIdentifier skid = null;
                Enumeration en = attrs.getObjects();
                while (en.hasMoreElements()) {
                    Attribute attr = Attribute.getInstance(en.nextElement());
                    // Attributes of other types are skipped. Only the first subjectKeyIdentifier
                    // attribute is used, because the break below ends the loop after it.
                    if (!attr.getAttrType().equals(X509Extension.subjectKeyIdentifier))
                        continue;
                    ASN1Set values = attr.getAttrValues();
                    // A subjectKeyIdentifier attribute that is present but has no values is
                    // rejected rather than treated as absent.
                    if ((values == null) || (values.size() < 1)) {
                        throw new IllegalArgumentException(
                                "Отсутствует идентификатор ключа.");
                    }
                    try {
                        // Only the first value is read, and it must be an OCTET STRING; any
                        // further values are ignored.
                        ASN1OctetString ostr =
                                (ASN1OctetString)values.getObjectAt(0);
                        skid = new KeyIdentifier(ostr.getOctets());
                    } catch (ClassCastException err) {
                        throw new IllegalArgumentException(
                                "Недопустимый тип идентификатора ключа.");
                    }
                    break;
                }
                // This is reached when attributes exist but none of them is subjectKeyIdentifier.
                if (skid == null) {
                    throw new IllegalArgumentException(
                            "Отсутствует идентификатор ключа.");
                }
                // создать объект
                return new DSTU15946PrivateKeyInfo(pri_key, skid);
            } catch (ClassCastException err) {
                throw new IllegalArgumentException(err);
            } catch (InvalidKeyException err) {
                throw new IllegalArgumentException(err);
            }
        }
        // Any other input type, such as a raw byte array, is rejected. A null o fails both
        // instanceof tests and then throws NullPointerException at getClass.
        throw new IllegalArgumentException(
                "Неподдерживаемый объект в фабрике: " +
                o.getClass().getName());
    }

    /**
     * Конструктор.
     */
    public DSTU15946PrivateKeyInfo(DSTUDHPrivateKey pri_key, KeyIdentifier skid) {
        this.pri_key = pri_key;
        this.subject_pubkey_id = skid;
    }

    /**
     * Возвращает секретный ключ.
     */
    public DSTUDHPrivateKey get_private() {
        return pri_key;
    }

    /**
     * Возвращает идентификатор соответствующего открытого ключа.
     */
    public KeyIdentifier get_keyid() {
        return subject_pubkey_id;
    }

    /**
     * The key is written back with a single subjectKeyIdentifier attribute holding one OCTET
     * STRING value, which is exactly the shape getInstance requires on input.
     */
    @Override
    public DERObject toASN1Object() {
        // private -> algorithm
        DSTUDHAlgorithmIdentifier alg_id = DSTUDHAlgorithmIdentifier.getInstance(pri_key.getParams());
        // private -> attributes (идентификатор открытого ключа)
        Attribute attr = new Attribute(
                X509Extension.subjectKeyIdentifier,
                new DERSet(
                        new DEROctetString(
                                subject_pubkey_id.getBytes())));
        // сам ключ
        PrivateKeyInfo private_key_info = new PrivateKeyInfo(
                alg_id, new DERInteger(pri_key.getPrivateKey()), new DERSet(attr));
        return private_key_info.toASN1Object();
    }

}
