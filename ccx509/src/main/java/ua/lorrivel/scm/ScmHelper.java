/*
 * Static helpers that build IAIK PKCS#11 CK_ATTRIBUTE records and read their pValue back as a
 * typed Java value. The builders set only type, and optionally pValue. The getters check pValue's
 * runtime class and throw IllegalStateException when it does not match. A builder's boxed value
 * pairs with the matching getter: the long builder stores a Long that getAttrLong unboxes.
 */
package ua.lorrivel.scm;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

import java.math.BigInteger;

public class ScmHelper
{
    /**
     * Leaves pValue null, so getAttrBigInteger, getAttrByteArray and getAttrCharArray return null
     * for such an attribute.
     */
    public static CK_ATTRIBUTE getCK_ATTRIBUTE(long type)
    {
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        attr.type = type;
        return attr;
    }

    public static CK_ATTRIBUTE getCK_ATTRIBUTE(long type, Object value)
    {
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        attr.type = type;
        attr.pValue = value;
        return attr;
    }

    public static CK_ATTRIBUTE getCK_ATTRIBUTE(long type, boolean value)
    {
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        attr.type = type;
        attr.pValue = Boolean.valueOf(value);
        return attr;
    }

    /**
     * An int argument such as 5 resolves to this overload rather than the Object one, because Java
     * prefers widening to boxing, so it is stored as Long 5.
     */
    public static CK_ATTRIBUTE getCK_ATTRIBUTE(long type, long value)
    {
        CK_ATTRIBUTE attr = new CK_ATTRIBUTE();
        attr.type = type;
        attr.pValue = Long.valueOf(value);
        return attr;
    }

    /**
     * A byte[] is read as an unsigned big-endian magnitude, so {0xFF} gives 255, not -1.
     */
    public static BigInteger getAttrBigInteger(CK_ATTRIBUTE attr)
    {
        if(null == attr.pValue)
            return null;

        else if (attr.pValue instanceof BigInteger)
            return (BigInteger)attr.pValue;

        else if (attr.pValue instanceof byte[])
            return new BigInteger(1, (byte[]) attr.pValue);

        throw new IllegalStateException("Cannot convert to BigInteger type " + attr.pValue.getClass().getName());
    }

    public static boolean getAttrBoolean(CK_ATTRIBUTE attr)
    {
        if(attr.pValue instanceof Boolean)
            return (Boolean)attr.pValue;

        throw new IllegalStateException("Cannot convert to Boolean type " + attr.pValue.getClass().getName());
    }

    public static byte[] getAttrByteArray(CK_ATTRIBUTE attr)
    {
        if(null == attr.pValue)
            return null;

        else if(attr.pValue instanceof byte[])
            return (byte[])attr.pValue;

        throw new IllegalStateException("Cannot convert to byte[] type " + attr.pValue.getClass().getName());
    }

    public static char[] getAttrCharArray(CK_ATTRIBUTE attr)
    {
        if(null == attr.pValue)
            return null;

        else if(attr.pValue instanceof char[])
            return (char[])attr.pValue;

        throw new IllegalStateException("Cannot convert to char[] type " + attr.pValue.getClass().getName());
    }

    public static long getAttrLong(CK_ATTRIBUTE attr)
    {
        if(attr.pValue instanceof Long)
            return (Long)attr.pValue;

        throw new IllegalStateException("Cannot convert to long type " + attr.pValue.getClass().getName());
    }
}
