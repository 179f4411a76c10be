/*
 * Runs KDF2 over a given digest with DHKDFParameters. init only stores the algorithm, key size, Z
 * and extra info. Each generateBytes builds a DER SEQUENCE of the AlgorithmIdentifier with NULL
 * parameters, an optional [0] IV and a [2] key size. It hands this to KDF2 as shared info, with Z
 * as the seed. KDF2 is re-initialised on every call, and init must precede generateBytes.
 */
package com.lorrivel.ccx509.core.crypto.agreement.kdf;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.crypto.DataLengthException;
import ply.bouncycastle.crypto.DerivationFunction;
import ply.bouncycastle.crypto.DerivationParameters;
import ply.bouncycastle.crypto.Digest;
import ply.bouncycastle.crypto.agreement.kdf.DHKDFParameters;
import ply.bouncycastle.crypto.generators.KDF2BytesGenerator;
import ply.bouncycastle.crypto.params.KDFParameters;

public class Dstu4145DhKdf implements DerivationFunction {

    protected final DerivationFunction kdf;

    protected DERObjectIdentifier algorithm;
    protected int key_size;
    protected byte[] z, iv;

    public Dstu4145DhKdf(Digest digest)
    {
        kdf = new KDF2BytesGenerator(digest);
    }

    @Override
    public void init(DerivationParameters param) {

        // Any other DerivationParameters type throws ClassCastException here.
        DHKDFParameters params = (DHKDFParameters)param;

        algorithm = params.getAlgorithm();
        key_size = params.getKeySize();
        z = params.getZ();
        // Becomes the optional [0] element; null omits it from the encoding.
        iv = params.getExtraInfo();
    }

    @Override
    public Digest getDigest() {
        return kdf.getDigest();
    }

    /**
     * Big-endian four bytes; for example, 256 gives 00 00 01 00.
     */
    private byte[] integerToBytes(int value)
    {
        byte[] val = new byte[4];

        val[0] = (byte)(value >> 24);
        val[1] = (byte)(value >> 16);
        val[2] = (byte)(value >> 8);
        val[3] = (byte)value;

        return val;
    }

    @Override
    public int generateBytes(byte[] out, int outOff, int len)
        throws DataLengthException, IllegalArgumentException
    {
        ASN1EncodableVector av = new ASN1EncodableVector();

        av.add(new AlgorithmIdentifier(algorithm, DERNull.INSTANCE));

        // дополнительная информация [0] добавляется только при наличии IV
        if (iv != null)
            av.add(new DERTaggedObject(true, 0, new DEROctetString(iv)));

        // размер ключа [2] в виде 4 байтов big-endian
        av.add(new DERTaggedObject(true, 2, new DEROctetString(integerToBytes(key_size))));

        // Rebuilt on every call, so the output depends only on the state stored by init.
        kdf.init(new KDFParameters(z, new DERSequence(av).getDEREncoded()));

        return kdf.generateBytes(out, outOff, len);
    }
}
