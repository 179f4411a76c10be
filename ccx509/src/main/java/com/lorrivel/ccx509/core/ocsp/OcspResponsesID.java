/*
 * Identifies one OCSP response by who produced it and when, through an OcspIdentifier, plus an
 * optional hash of the whole response, encoded as a DER SEQUENCE of one or two elements. Instances
 * come from an explicit identifier and hash pair, from a parsed sequence or byte source via
 * getInstance, or from a BasicOcspResponse. In that last case the hash is computed here over the
 * response's DER encoding. getOtherHash is the shared hashing step: it routes the GOST 34.311
 * algorithm to a dedicated hasher and any other algorithm to the JCA MessageDigest registry.
 * equals compares identifier, hash algorithm and hash bytes, and toString gives a readable summary
 * of responder and production time.
 */
package com.lorrivel.ccx509.core.ocsp;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.crypto.digests.Gost34311Hash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.esf.OtherHash;
import ply.bouncycastle.asn1.esf.OtherHashAlgAndValue;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Клас ідентифікації відповіді
 */
public class OcspResponsesID
    extends ASN1Encodable
{
    /**
     * Required; the explicit constructor rejects null, and the other paths fill it from parsed or
     * supplied data.
     */
    private final OcspIdentifier ocspIdentifier;
    /**
     * Optional hash of the referenced response; null means the second sequence element is absent,
     * and toASN1Object then writes a one-element sequence.
     */
    private final OtherHash      ocspRepHash;

    public OcspResponsesID(OcspIdentifier ocspIdentifier, OtherHash ocspRepHash)
    {
        if (ocspIdentifier == null)
        {
            throw new NullPointerException("ocspIdentifier");
        }
        this.ocspIdentifier = ocspIdentifier;
        this.ocspRepHash = ocspRepHash;
    }

    public OcspResponsesID(ASN1Sequence seq)
    {
        int seqSize = seq.size();
        // Accepts only one or two elements: the identifier, then optionally the hash.
        if (seqSize < 1 || seq.size() > 2)
        {
            throw new IllegalArgumentException("OcspResponsesID: неприпустима довжина послідовності: " + seqSize);
        }

        try
        {
            ocspIdentifier = OcspIdentifier.getInstance(seq.getObjectAt(0));

            if (seqSize > 1)
            {
                ocspRepHash = OtherHash.getInstance(seq.getObjectAt(1));
            }
            else
            {
                ocspRepHash = null;
            }
        }
        catch (IllegalArgumentException e)
        {
            // Parse failures of either element are rewrapped with their message and cause; other
            // runtime exceptions, such as ClassCastException, are not caught here.
            throw new IllegalArgumentException("Неприпустимий формат OcspResponsesID: " +
                e.getLocalizedMessage(), e);
        }
    }

    public OcspResponsesID(BasicOcspResponse ocspResp)
    {
        ocspIdentifier = ocspResp.getResponderId();
        // The caller does not choose the hash algorithm: it is a G34311AlgorithmIdentifier built
        // with no arguments.
        G34311AlgorithmIdentifier algId = new G34311AlgorithmIdentifier();

        try
        {
            // The whole BasicOcspResponse is hashed; if the algorithm is unavailable, the failure
            // surfaces as IllegalArgumentException with the original exception as cause.
            ocspRepHash = getOtherHash(ocspResp, algId);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public static OtherHash getOtherHash(ASN1Encodable obj, AlgorithmIdentifier algId)
        throws NoSuchAlgorithmException
    {
        OtherHash ocspRepHash;
        // Hashes the DER encoding of obj, so a stored value matches only when recomputed over the
        // same DER bytes with the same algorithm.
        byte[] encoding = obj.getDEREncoded();
        byte[] hashValue;
        if (algId.getAlgorithm().equals(DSTUObjectIdentifiers.gost34311hash))
        {
            // The identifier is re-read as a G34311AlgorithmIdentifier so that the hasher gets the
            // algorithm's parameters, not just its OID.
            G34311AlgorithmIdentifier gost3411AlgId = G34311AlgorithmIdentifier.getInstance(algId);
            Gost34311Hash hasher = new Gost34311Hash(gost3411AlgId);
            hasher.update(encoding);
            hashValue = hasher.doFinal();
        }
        else
        {
            // Other algorithms are looked up by their dotted OID string, which works only if an
            // installed provider registers that OID as an alias; otherwise
            // NoSuchAlgorithmException propagates to the caller.
            MessageDigest digest =MessageDigest.getInstance(algId.getAlgorithm().getId());
            digest.update(encoding);
            hashValue = digest.digest();
        }

        // The given algId is stored unchanged next to the value, so the result records exactly the
        // algorithm the caller passed.
        ocspRepHash = new OtherHash(
            new OtherHashAlgAndValue(algId, new DEROctetString(hashValue)));
        return ocspRepHash;
    }

    public static OcspResponsesID getInstance(Object obj)
    {
        // Null yields null, and an existing instance is returned as is.
        if(obj == null || obj instanceof OcspResponsesID)
        {
            return (OcspResponsesID)obj;
        }
        else if (obj instanceof ASN1Sequence)
        {
            return
                new OcspResponsesID(
                    (ASN1Sequence)obj);
        }
        else if (obj instanceof ASN1InputStream)
        {
            try
            {
                DERObject asn1 = ((ASN1InputStream)obj).readObject();

                // An empty source makes readObject return null, which is refused here; this
                // IllegalArgumentException is not caught by the IOException handler and reaches
                // the caller unchanged.
                if (asn1 == null)
                {
                    throw new IllegalArgumentException("OcspResponsesID: неприпустимий формат.");
                }
                // Only the first object is read and it must be a sequence; any bytes after it are
                // left unread.
                if(asn1 instanceof ASN1Sequence)
                {
                    return new OcspResponsesID((ASN1Sequence)asn1);
                }
                else
                {
                    throw new IllegalArgumentException("OcspResponsesID: неприпустимий тип об'єкта у ASN.1 потоці: " +
                            asn1.getClass().getName());
                }
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException("Неприпустимий формат OcspResponsesID: " +
                        e.getLocalizedMessage(), e);
            }
        }
        else if (obj instanceof InputStream)
        {
            // The plain stream is wrapped and closed when done, which also closes the caller's
            // stream; ASN1InputStream is tested first above because it is itself an InputStream.
            try(ASN1InputStream ais = new ASN1InputStream((InputStream)obj))
            {
                return getInstance(ais);
            }
            catch (IOException e)
            {
                throw new IllegalArgumentException("Неприпустимий формат OcspResponsesID: " +
                        e.getLocalizedMessage(), e);
            }
        }
        else if(obj instanceof byte[])
        {
            // Byte arrays go through the stream path: an empty array ends in the null-object
            // error, and a valid encoding is decoded from its first object.
            return getInstance(new ByteArrayInputStream((byte[])obj));
        }
        else
        {
            throw new IllegalArgumentException(
                "OcspResponsesID: непідтримуваний об'єкт у фабриці: " +
                obj.getClass().getName());
        }
    }

    public OcspIdentifier getOcspIdentifier()
    {
        return ocspIdentifier;
    }

    public OtherHash getOcspRepHash()
    {
        return ocspRepHash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj == null || obj.getClass() != getClass())
        {
            return false;
        }

        OcspResponsesID src = (OcspResponsesID)obj;

        // Identifiers are compared first; when they differ, the hashes are not examined.
        if(!getOcspIdentifier().equals(src.getOcspIdentifier()))
        {
            return false;
        }

        // When both hashes are present, the algorithm identifiers must be equal and the hash bytes
        // must match element by element, so the same response hashed with two different algorithms
        // does not match.
        if(getOcspRepHash() != null && src.getOcspRepHash() != null)
        {
            if(ocspRepHash.getHashAlgorithm().equals(src.getOcspRepHash().getHashAlgorithm()))
            {
                return Arrays.equals(ocspRepHash.getHashValue(), src.getOcspRepHash().getHashValue());
            }
            else
            {
                return false;
            }
        }
        else if(getOcspRepHash() == null && src.getOcspRepHash() == null)
        {
            // With neither hash present the identifiers alone decide; a hash on one side only
            // gives false.
            return true;
        }
        return false;
    }

    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(ocspIdentifier);

        if(ocspRepHash != null)
        {
            v.add(ocspRepHash);
        }
        return new DERSequence(v);
    }

    @Override
    public String toString()
    {
        // The result names the responder by name or by key hash, then appends the production time
        // through String.format, which renders it with its toString.
        StringBuilder   sb = new StringBuilder();

        //  отримаємо ідентифікатор того, хто видавав OCSP-відповідь
        OcspResponderID ocspRespId = getOcspIdentifier().getResponderId();

        //  спочатку перевіримо чи має він ім'я
        X500Principal ocspName = ocspRespId.getName();
        if ( ocspName == null )
        {
            //  якщо ні то відобразимо ключ
            KeyIdentifier   keyHash = ocspRespId.getKeyId();

            // keyHash is non-null here, because an OcspResponderID without a name is one built
            // from a key hash.
            sb.append( "Геш ключа: " + keyHash.toString() );
        }
        else
        {
            //  якщо є то підставимо щоб користыувачу було зрозуміліше
            sb.append( "Ім'я: '"+ocspName.toString()+"'" );
        }

        //  і відобразимо час коли сформовано OCSP-відповідь
        sb.append( String.format(", час: %s", getOcspIdentifier().getProducedAt()) );

        // The summary is for display only; it leaves out the response hash entirely.
        return sb.toString();
    }
}
