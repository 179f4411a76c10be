/*
 * Models the OCSP ResponderID choice, where a responder is named either by an X.500 distinguished
 * name or by a key hash. These are held in two fields, and each constructor sets exactly one of
 * them and leaves the other null. The constructors and the getInstance factory accept the many
 * forms this identifier arrives in, from library ResponderID objects and tagged ASN.1 to raw
 * streams, and all of them end up in those two fields. toASN1Object writes back the explicitly
 * tagged CHOICE, tag 1 for the name and tag 2 for the key hash, matching what the tagged-object
 * branch of getInstance reads. Equality and hashing follow whichever field is set.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.X509NameUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.ocsp.ResponderID;
import ply.bouncycastle.asn1.x500.X500Name;

/**
 * Ідентифікатор видавця відповіді.
 */
public class OcspResponderID
    extends ASN1Encodable
{
    /**
     * Set for byName identifiers; null when keyHash is set.
     */
    protected final X500Principal  name;
    /**
     * Set for byKey identifiers; null when name is set.
     */
    protected final KeyIdentifier   keyHash;

    public OcspResponderID(KeyIdentifier keyId)
    {
        if (keyId == null)
            throw new NullPointerException();

        this.keyHash = keyId;
        this.name = null;
    }

    public OcspResponderID(X500Principal name)
    {
        if (name == null)
            throw new NullPointerException();

        this.name = name;
        this.keyHash = null;
    }

    /**
     * Converts the library name form to an X500Principal and reuses the principal constructor,
     * including its null check on the converted value.
     */
    public OcspResponderID(X500Name name)
    {
        this(X509NameUtils.toX500Principal(name));
    }

    public OcspResponderID(byte[] hashValue)
    {
        this(new KeyIdentifier(hashValue));
    }

    /**
     * Prefers the name when the ResponderID carries one; otherwise the key hash must be present,
     * or the identifier is rejected as empty.
     */
    public OcspResponderID(ResponderID id)
    {
        X500Name name = id.getName();

        if (name != null)
        {
            this.name = X509NameUtils.toX500Principal(name);
            this.keyHash = null;
        }
        else
        {
            byte[] keyHash = id.getKeyHash();

            if (keyHash == null)
                throw new IllegalArgumentException("Неприпустимий формат ResponderID - відсутні дані.");

            this.keyHash = new KeyIdentifier(keyHash);
            this.name = null;
        }
    }

    public static OcspResponderID getInstance(Object obj)
    {
        // Null is passed through as null rather than rejected, and an existing instance is
        // returned as is.
        if(obj == null || obj instanceof OcspResponderID)
        {
            return (OcspResponderID)obj;
        }
        else if ( obj instanceof ASN1OctetString )
        {
            // A bare OCTET STRING, without the [2] tag, is taken directly as the key hash.
            return
                new OcspResponderID(
                    new KeyIdentifier(((ASN1OctetString)obj).getOctets() ));
        }
        else if ( obj instanceof KeyIdentifier )
        {
            return
                new OcspResponderID( (KeyIdentifier)obj );
        }
        else if (obj instanceof ResponderID)
        {
            return new OcspResponderID((ResponderID)obj);
        }
        else if ( obj instanceof X500Name)
        {
            return new OcspResponderID(X509NameUtils.toX500Principal((X500Name)obj));
        }
        else if(obj instanceof ASN1TaggedObject)
        {
            try
            {
                ASN1TaggedObject tag = (ASN1TaggedObject)obj;
                // Tags are read explicitly (true), so the tagged object must wrap a complete
                // value; for example, [1] around a Name yields a name-based identifier, and [2]
                // around an OCTET STRING of 20 hash bytes yields a key-based one.
                if (tag.getTagNo() == 1)
                {
                    X500Name name = X500Name.getInstance(tag, true);
                    return new OcspResponderID(name);
                }
                else if (tag.getTagNo() == 2)
                {
                    ASN1OctetString asn1 = ASN1OctetString.getInstance(tag, true);
                    return new OcspResponderID(asn1.getOctets());
                }

                // Any other tag number is refused; this exception and any cast failure are
                // rewrapped below with the cause attached.
                throw new IllegalArgumentException("Неприпустимий номер тега: " + tag.getTagNo());

            }
            catch (IllegalArgumentException | ClassCastException e)
            {
                throw new IllegalArgumentException("Помилка у форматі OcspResponderID: "+
                        e.getLocalizedMessage(), e);
            }
        }
        else if(obj instanceof ASN1InputStream)
        {
            try
            {
                // Reads only the next object and recurses on it; at end of stream readObject
                // returns null, so the result is null rather than an exception.
                return getInstance(((ASN1InputStream)obj).readObject());
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException("Помилка у форматі OcspResponderID: " +
                        e.getLocalizedMessage(), e);
            }
        }
        else if (obj instanceof InputStream)
        {
            // ASN1InputStream is itself an InputStream, so the branch above must stay first; here
            // the plain stream is wrapped, and try-with-resources closes the wrapper, which also
            // closes the caller's stream.
            try(ASN1InputStream ais = new ASN1InputStream((InputStream)obj))
            {
                return getInstance(ais);
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException("Помилка у форматі OcspResponderID: "+
                    e.getLocalizedMessage(), e);
            }
        }
        else
            throw new IllegalArgumentException("Непідтримуваний тип об'єкта у фабриці: " +
                  obj.getClass().getName());
    }

    public X500Principal getName()
    {
        return name;
    }

    public KeyIdentifier getKeyId()
    {
        return keyHash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || obj.getClass() != getClass())
        {
            return false;
        }

        OcspResponderID dst = (OcspResponderID)obj;

        // Two identifiers match only when both use names or both use key hashes; a name-based and
        // a key-based identifier are never equal, even for the same responder.
        if (getName() != null && dst.getName() != null)
        {
            return getName().equals(dst.getName());
        }
        else if (getKeyId() != null && dst.getKeyId() != null)
        {
            return getKeyId().equals(dst.getKeyId());
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        // Hashes the same field that equals compares, so equal objects hash alike; the key branch
        // relies on keyHash being set whenever name is null.
        if(getName() != null)
            return getName().hashCode();
        else
            return getKeyId().hashCode();
    }

    @Override
    public DERObject toASN1Object()
    {
        /*
        ResponderID ::= CHOICE {
           byName       [1] X500Name,
           byKey        [2] KeyHash }
         */
        if (name != null)
        {
            // The principal is converted back to X500Name so that the library encodes it as a Name
            // inside the explicit [1] tag.
            X500Name x500Name = X509NameUtils.toX500Name(name);

            return new DERTaggedObject(true, 1, x500Name);
        }
        // Reached only when name is null, which means keyHash is the field set; the hash bytes
        // become an OCTET STRING under explicit tag [2].
        return new DERTaggedObject(true, 2, new DEROctetString(keyHash.getBytes()));
    }
}
