/*
 * Pairs a DSTU 4145 private key, kept inside a DSTU4145PrivateKeyInfo structure, with a
 * KeyIdentifier. One constructor takes a ready key-info as given. The other builds the key-info
 * from a raw DSTUPrivateKey and tags it with the identifier as a PKCS#9 localKeyId attribute. The
 * getters for the algorithm identifier and the raw key read through the stored key-info, so both
 * constructors give the same view.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.pkcs.DSTU4145PrivateKeyInfo;

import java.util.ArrayList;

import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSet;
import ply.bouncycastle.asn1.dstu.DSTU4145AlgorithmIdentifier;
import ply.bouncycastle.asn1.pkcs.Attribute;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**************************************************************************
 * <p>Зберігає особистий ключ та його ідентифікатор.</p>
 **************************************************************************/
public class PrivateKeyWithId
{
    /*
     * Закритий ключ.
     */
    protected DSTU4145PrivateKeyInfo privateKeyInfo;

    /*
     * Ідентифікатор.
     */
    protected KeyIdentifier publicKeyId;

    /**********************************************************************
     * <p>ctor.</p>
     *
     * @param privateKeyInfo закритий ключ.
     * @param keyId ідентифікатор.
     **********************************************************************/
    public PrivateKeyWithId(DSTU4145PrivateKeyInfo privateKeyInfo, KeyIdentifier keyId)
    {
        // Stored as given; nothing checks that the key-info's own attributes agree with keyId.
        this.privateKeyInfo = privateKeyInfo;
        this.publicKeyId = keyId;
    }

    /**********************************************************************
     * <p>ctor.</p>
     *
     * @param privateKey закритий ключ.
     * @param keyId ідентифікатор.
     **********************************************************************/
    public PrivateKeyWithId(DSTUPrivateKey privateKey, KeyIdentifier keyId)
    {
        // The second argument is true exactly when the key's parameters report is_big_endian() as
        // false; it goes to DSTU4145AlgorithmIdentifier.getInstance together with the parameters
        // themselves.
        DSTU4145AlgorithmIdentifier algId = DSTU4145AlgorithmIdentifier.getInstance(privateKey.getParams(), privateKey.getParams().is_big_endian() == false);
        // A PKCS attribute holds a set of values; here the set has one member, the identifier
        // bytes wrapped as an ASN.1 OCTET STRING.
        DERSet values = new DERSet(new DEROctetString(keyId.getBytes()));
        // The pkcs_9_at_localKeyId attribute ties the stored key to its identifier inside the
        // encoded key-info.
        Attribute localKeyIdAttr = new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, values);
        ArrayList<Attribute> attributes = new ArrayList<Attribute>();
        attributes.add(localKeyIdAttr);
        // The attribute list has exactly one entry, the localKeyId built above.
        this.privateKeyInfo = new DSTU4145PrivateKeyInfo(algId, privateKey, attributes);

        // The identifier is also kept directly, so getKeyId does not have to parse the attributes.
        this.publicKeyId = keyId;
    }

    /**********************************************************************
     * <p>Повертає об'єкт ідентифікатора параметрів ключа.</p>
     *
     * @return об'єкт ідентифікатора параметрів ключа.
     **********************************************************************/
    public DSTU4145AlgorithmIdentifier getAlgId()
    {
        // Read from the key-info, so it reflects whatever algorithm identifier that structure
        // carries, whichever constructor built it.
        return privateKeyInfo.getDSTU4145AlgId();
    }

    /**********************************************************************
     * <p>Повертає закритий ключ із контейнера.</p>
     *
     * @return закритий ключ із контейнера.
     **********************************************************************/
    public DSTUPrivateKey getPrivateKey()
    {
        return privateKeyInfo.getPrivateKey();
    }

    /**********************************************************************
     * <p>Повертає ідентифікатор ключа.</p>
     *
     * @return ідентифікатор ключа.
     **********************************************************************/
    public KeyIdentifier getKeyId()
    {
        return publicKeyId;
    }

    /**********************************************************************
     * <p>Повертає об'єкт особистої інформації про ключ.</p>
     *
     * @return об'єкт особистої інформації про ключ.
     **********************************************************************/
    public DSTU4145PrivateKeyInfo getPrivateKeyInfo()
    {
        return privateKeyInfo;
    }
}
