/*
 * Builds the binary request body for a certificate lookup by key identifier and wraps it as an
 * octet string inside a CMS ContentInfo. The body has a fixed 120-byte little-endian layout: three
 * header integers, three 32-byte key identifier slots and three integer slot types. Unused slots
 * are zero-filled, so at most three identifiers fit in one request.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DEROctetString;
import ply.bouncycastle.asn1.cms.ContentInfo;

public class IITCMPCertRequest extends ASN1Encodable {
    /**
     * Identical to IITCMPCertListResponse's identifier, so both directions use the same content
     * type.
     */
    public static final ASN1ObjectIdentifier id_iit_cmp_request = new ASN1ObjectIdentifier("1.2.840.113549.1.7.1");

    // ідентифікатори ключів; у запит кожен записується як 32 байти.
    private Set<? extends KeyIdentifier> keyIdList;

    // максимальна кількість ідентифікаторів ключів у одному запиті.
    private static final int MAX_KEYIDS_IN_REQUEST = 3;

    /**
     * One identifier always fits, so no size check is needed here.
     */
    public IITCMPCertRequest(KeyIdentifier keyId) {
        Set<KeyIdentifier> keyIdList = new HashSet<KeyIdentifier>();
        keyIdList.add(keyId);
        this.keyIdList = keyIdList;
    }

    public IITCMPCertRequest(Collection<? extends KeyIdentifier> keyIdList) {
        // Copying into a HashSet drops duplicates, as judged by KeyIdentifier.equals, before the
        // limit is checked. The error message still reports the size of the original collection.
        this.keyIdList = new HashSet<KeyIdentifier>(keyIdList);
        if (this.keyIdList.size() > MAX_KEYIDS_IN_REQUEST )
            throw new IllegalArgumentException("Too many key identifiers: "+keyIdList.size());
    }

    public IITCMPCertRequest(Set<? extends KeyIdentifier> keyIdList) {
        if (keyIdList.size() > MAX_KEYIDS_IN_REQUEST )
            throw new IllegalArgumentException("Too many key identifiers: "+keyIdList.size());
        // The given set is kept, not copied, so changes the caller makes before encoding alter the
        // request; IITCMPCertRequestor clears its set only after encoding.
        this.keyIdList = keyIdList;
    }

    @Override
    public DERObject toASN1Object() {
        // IITCMPCertRequest не є стандартною структурою Cryptographic Message Syntax,
        // проте її загорнуто у CMS ContentInfo.content як ASN1OctetString.
        try {
            // 3 int + 3 x 32 байти + 3 int = 120 байт.
            ByteBuffer buf = ByteBuffer.wrap(new byte[120]);
            // Every putInt below is written least significant byte first, so 13 becomes the bytes
            // 0D 00 00 00.
            buf.order(ByteOrder.LITTLE_ENDIAN);

            // two=13;
            buf.putInt(13);
            // result=0;
            buf.putInt(0);
            // keyIdCount
            buf.putInt(keyIdList.size());
            // keyId[MAX_KEYIDS_IN_REQUEST];
            byte[] zeroId = new byte[32]; // 32 нулі.
            Iterator<? extends KeyIdentifier> it = keyIdList.iterator();
            // The set's iteration order decides which slot each identifier takes, and slots past
            // the count get zeroId. With two identifiers, slots 0 and 1 carry them and slot 2 is
            // 32 zero bytes.
            for(int i=0; i<MAX_KEYIDS_IN_REQUEST; i++) {
                if (i < keyIdList.size()) {
                    KeyIdentifier keyId = it.next();

                    byte[] id = keyId.getBytes();
                    if (id.length != 32) {
                        if (DebugHelper.debugging())
                            DebugHelper.println(String.format("**Warning** - keyId has nonstandard length %d: %s.",
                                    id.length, keyId.toString()
                                )
                            );
                        // доповнюємо нулями або обрізаємо до 32 байтів.
                        byte[] tmp = new byte[32];
                        // A 20-byte identifier fills bytes 0 to 19 and leaves 12 zero bytes, while
                        // a 40-byte one keeps only its first 32 bytes.
                        System.arraycopy(id, 0, tmp, 0, id.length<32? id.length : 32);
                        id = tmp;
                    }
                    buf.put(id);
                } else buf.put(zeroId);
            }
            // типи запитів у тому ж порядку: 1 - запит сертифіката, 0 - порожній слот.
            for(int i=0; i<MAX_KEYIDS_IN_REQUEST; i++) {
                // With two identifiers the three type fields are 1, 1 and 0, matching the slot
                // contents written above.
                if (i < keyIdList.size())
                    buf.putInt(1);
                else buf.putInt(0);
            }
            assert !buf.hasRemaining() : "Incomplete buffer";

            // This repeats the assertion check for runs with assertions disabled, so a layout that
            // leaves unused bytes fails instead of sending trailing zeros.
            if (buf.hasRemaining())
                throw new IOException("IITCMPCertRequest: incomplete buffer.");

            byte[] contentBytes = buf.array();
            ContentInfo ci = new ContentInfo(id_iit_cmp_request, new DEROctetString(contentBytes));
            return ci.toASN1Object();

        } catch (IOException e) {
            DebugHelper.println("IITCMPCertRequest: IO error: "+e);
            DebugHelper.println(e);
            throw new CCX509RuntimeException("IITCMPCertRequest: помилка кодування запиту: "+e.getLocalizedMessage(), e);
        } catch (BufferOverflowException e) {
            DebugHelper.println("IITCMPCertRequest: buffer overflowed: "+e);
            DebugHelper.println(e);
            // Both encoding failures become an unchecked exception, since toASN1Object declares no
            // checked exceptions.
            throw new CCX509RuntimeException("IITCMPCertRequest: помилка кодування запиту: "+e.getLocalizedMessage(), e);
        }
    }
}
