/*
 * Holds DSTU 4145 curve parameters as an ASN.1 SEQUENCE of an ECBinary structure followed by an
 * optional DKE substitution table, and converts between that form and DSTUSignParams. Instances
 * come either from a parsed sequence through getInstance or from explicit field, coefficients,
 * order, base point and S-block values. getParams turns the stored form into signature parameters,
 * and toASN1Object encodes it back into a sequence.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUInvalidDomainParamsException;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.ixrodor.security.G28147Sblock;
import com.ixrodor.util.PLYUtils;

import java.math.BigInteger;
import java.util.Enumeration;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1TaggedObject;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.DERSequence;

/**
 * параметры кривой, имеющие следущую ASN.1 структуру:
 *
 *[1] E EXPLICIT DKE
 */
public class DSTU4145ParamSetParameters extends ASN1Encodable
{
    DSTUECBinaryObject ecbinary;    //параметры кривой над двоичным полем
    /**
     * Null when the parsed sequence had only one element. In that case getParams passes a null
     * S-block and toASN1Object leaves the element out.
     */
    DSTUSblockObject dke;   //таблица замен (ДКЕ)

    public static DSTU4145ParamSetParameters getInstance(
        ASN1TaggedObject                  obj,
        boolean                                 explicit)
    {
        return getInstance(ASN1Sequence.getInstance(obj, explicit));
    }

    public static DSTU4145ParamSetParameters getInstance(
        Object  obj)
    {
        // A null argument returns null, and an existing instance is returned as it is, not parsed
        // again.
        if (obj == null || obj instanceof DSTU4145ParamSetParameters)
            return (DSTU4145ParamSetParameters)obj;
        else if (obj instanceof ASN1Sequence)
            return new DSTU4145ParamSetParameters((ASN1Sequence)obj);

        throw new IllegalArgumentException(
                "Invalid DSTU4145Parameter: "
                         + obj.getClass().getName());
    }

    public DSTU4145ParamSetParameters(DSTUField f, BigInteger A, BigInteger B, BigInteger N, DSTUPoint ptBase, G28147Sblock Sblock)
    {
        ecbinary = new DSTUECBinaryObject(f, A, B, N, ptBase);
        dke = new DSTUSblockObject(Sblock);
    }

    public DSTU4145ParamSetParameters(ASN1Sequence seq)
    {
        // The first element must be an ASN1Sequence or the cast throws ClassCastException. A
        // second element, if present, must be a DEROctetString, and any elements after it are
        // ignored.
        Enumeration e = seq.getObjects();

        //ecbinary
        ASN1Sequence obj = (ASN1Sequence)e.nextElement();
        ecbinary = new DSTUECBinaryObject(obj);
        
        if (e.hasMoreElements())
            dke = new DSTUSblockObject((DEROctetString)e.nextElement());
    }

    //функции, возвращающие встроенные компоненты
    public DSTUECBinaryObject getECBinary()
    {
        return ecbinary;
    }

    public DSTUSblockObject getDKE()
    {
        return dke;
    }
    
    /**
     * создать DSTUSignParams из ASN-структуры DSTU4145ParamSetParameters
     * @param bReverse признак того, что надо использовать инверсию
     * @return параметры подписи ДСТУ 4145
     */
    public DSTUSignParams getParams(boolean bReverse)
    {
        try
        {
            DSTUField f = ecbinary.getField().getField();

            BigInteger a = ecbinary.getA().getPositiveValue();
            BigInteger b;
            // With bReverse set, the octets of B and of the base point are decoded by
            // PLYUtils.bytesToBigInteger. Otherwise they are read as an unsigned big-endian
            // number, so a leading 0x80 byte still gives a positive value.
            if (bReverse)
                b = PLYUtils.bytesToBigInteger(ecbinary.getB().getOctets(), 0, -1);
            else
                b = new BigInteger(1, ecbinary.getB().getOctets());

            BigInteger n = ecbinary.getN().getValue();

            BigInteger bp;
            if (bReverse)
                bp = PLYUtils.bytesToBigInteger(ecbinary.getBP().getOctets(), 0, -1);
            else
                bp = new BigInteger(1, ecbinary.getBP().getOctets());

            // Only the first coordinate carries the decoded base point value; the second is set to
            // zero.
            DSTUPoint BasePointEC = new DSTUPoint(bp, BigInteger.ZERO);

            // Whether the new parameters are checked depends on the global flag in
            // DSTU4145ValidationParameters at the moment of this call.
            DSTUSignParams params = new DSTUSignParams(f, a, b, n, BasePointEC, dke == null ? null : dke.getSblock(), 0, 
                                                       DSTU4145ValidationParameters.getValidateAlgorithmParameters());
            return params;
        }
        catch(DSTUInvalidDomainParamsException e)
        {
            // Both core exceptions become the same IllegalArgumentException message, and the
            // original exception is not attached as its cause.
            throw new IllegalArgumentException("Invalid domain parameters");
        }
        catch(DSTUInvalidPolyException p_ex)
        {
            throw new IllegalArgumentException("Invalid domain parameters");
        }
    }

    /*
    *[1] E EXPLICIT DKE
    *
    * -- DSTU4145ParamSetParameters ::= SEQUENCE
    * -- {
    * --  ecbinary       <DSTU ComplexParamSet-ECBinary>,
    * --  dke            <DSTU DKE>
    * -- }
    */
    @Override
    public DERObject toASN1Object()
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(ecbinary.toASN1Object());

        // The DKE element is written only when present, matching the optional second element that
        // the sequence constructor accepts.
        if (dke != null)
            v.add(dke.toASN1Object());

        return new DERSequence(v);
    }
}
