/*
 * Stand-in for iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE of the IAIK PKCS#11 low-level wrapper, which
 * no package registry serves (org.xipki.iaik:sunpkcs11-wrapper has only PKCS11Constants,
 * PKCS11Exception and Functions). It holds one PKCS#11 attribute (CK_ATTRIBUTE: type and value)
 * with only the members ua.lorrivel.scm.ScmHelper uses.
 */
package iaik.pkcs.pkcs11.wrapper;

public class CK_ATTRIBUTE {

    /** Attribute type (CKA_*). */
    public long type;

    /** Attribute value: Boolean, Long, byte[], char[] or BigInteger, or null when not set. */
    public Object pValue;

    public CK_ATTRIBUTE() {
    }
}
