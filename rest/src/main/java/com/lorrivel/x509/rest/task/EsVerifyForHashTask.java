/*
 * Checks a CAdES/CMS signature against a hash supplied by the caller, not against the original
 * data. call() detects the container format from the signature bytes and rejects XAdES and ASiC
 * forms. CMS or unrecognized input is opened as a signed document, and each signer is verified in
 * turn. For each signer, createMdFunction supplies a digest callback that returns the given hash
 * wrapped in a DER DigestInfo, so nothing is hashed here. Each signer yields one result entry, and
 * a document with no signers is an error.
 */
package com.lorrivel.x509.rest.task;

import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.ccx509.utils.SignedFileType;
import com.lorrivel.x509.rest.common.core.task.ESignatureType;
import com.lorrivel.x509.rest.common.core.task.ETaskResultStatus;
import com.lorrivel.x509.rest.common.core.task.IDsVerifyResult;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.task.AOneTimeTask;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1Object;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.ASN1Set;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

public class EsVerifyForHashTask extends AOneTimeTask<Collection<IDsVerifyResult>> {

    /**
     * Both arrays are stored as given, without copying. The constructor rejects null for either
     * one before assigning.
     */
    private final byte[] hashToVerify;
    private final byte[] signature;

    public EsVerifyForHashTask(ITicketContext aTicketContext, byte[] aHashToVerify, byte[] aSignature) {
        super(aTicketContext);
        Objects.requireNonNull(aHashToVerify);
        Objects.requireNonNull(aSignature);
        hashToVerify = aHashToVerify;
        signature = aSignature;
    }

    /**
     * Builds the digest callback passed to signer.verify. Its input must be DER of an ASN.1 SET
     * holding exactly one AlgorithmIdentifier SEQUENCE. It returns a SEQUENCE with one DigestInfo
     * that pairs that algorithm with aHash. A set with zero or two identifiers throws
     * IllegalArgumentException. Because the hash is never recomputed, it must already be the
     * digest under the algorithm the signer names.
     */
    private MessageDigestFunction createMdFunction(byte[] aHash) {
        return oidBytes -> {
            ASN1Set algIdSet = (ASN1Set) ASN1Object.fromByteArray(oidBytes); // list of algId sequence

            ASN1Encodable[] algIdArray = algIdSet.toArray();
            if (algIdArray.length != 1)
                throw new IllegalArgumentException(
                    "Множина ідентифікаторів хеш-алгоритмів при перевірці електронного підпису повинна " +
                        "містити тільки один елемент.");

            ASN1EncodableVector vector = new ASN1EncodableVector();
            vector.add(new DigestInfo(AlgorithmIdentifier.getInstance(ASN1Sequence.getInstance(algIdArray[0])), aHash));
            DERSequence seq = new DERSequence(vector);
            return seq.getDEREncoded();
        };
    }

    @Override
    public Collection<IDsVerifyResult> call() throws Exception {
        CCX509Context cntx = getCryptoContext();
        SignedFileType signedFileType;
        try {
            // Detection reads its own stream over the signature, so the same bytes can be reopened
            // below. An IOException is rethrown unchecked.
            signedFileType = SignedFileType.detectType(new ByteArrayInputStream(this.signature));
        } catch (IOException aE) {
            throw new RuntimeException("Помилка в процесі визначення формату електронного підпису.", aE);
        }
        switch (signedFileType) {
            case XADES_ENVELOPED:
            case XADES_DETACHED:
            case ASIC_E_XAdES:
            case ASIC_E_CAdES:
            case ASIC_S:
                throw new RuntimeException("Перевірка електронного підпису для хешу підтримується тільки для формату CAdES.");

            case CMS:
            // UNKNOWN falls through with CMS, so any bytes not recognized as another format are
            // parsed by open_signed_document.
            case UNKNOWN: {
                SignedDocument signedDocument = cntx.open_signed_document(new ByteArrayInputStream(this.signature));
                Collection<IDsVerifyResult> verifyResults = new ArrayList<>();
                int caseCount = 0;

                CCX509SignerInfo signer;
                DSVerifyResult vr;
                boolean signatureValidityTotal = true;
                for (Iterator<CCX509SignerInfo> it = signedDocument.get_signers(); it.hasNext(); signatureValidityTotal = signatureValidityTotal && vr.isValid) {
                    signer = it.next();
                    ++caseCount;
                    vr = new DSVerifyResult();
                    // The format comes from the signer's own type name in upper case. The type is
                    // always DETACHED because the content is present only as its hash.
                    vr.setSignatureFormat(signer.getSigType().name().toUpperCase());
                    vr.setSignatureType(ESignatureType.DETACHED.name());

                    try {
                        SignatureVerifyOptions.Builder svoBuilder = EsOperationHelper.makeSignatureVerifyOptionBuilder(ticketContext);
                        // For CAdES_X_Long signers, the options are pinned to that type and
                        // revocation checking is limited to the signer certificate.
                        if (signer.getSigType().equals(SignedDocumentSigType.CAdES_X_Long))
                            svoBuilder.setForSigType(SignedDocumentSigType.CAdES_X_Long)
                                      .setLimitRevocationCheckToSignerOnly(true);

                        boolean signatureIsValid = false;
                        try {
                            signatureIsValid = signer.verify(svoBuilder.build(), createMdFunction(hashToVerify));
                        } catch (CCX509CertificateNotValidException e) {
                            try {
                                svoBuilder.setUseUntrustedSigTime(true);
                                vr.isUntrustedValid = signer.verify(svoBuilder.build(), createMdFunction(hashToVerify));
                            } catch (Exception e1) {
                                String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "errorWhileVerifyDsWithUntrustedDate");
                                LoggerHelper.getLogger().error(lMessage, e1);
                                vr.isUntrustedValid = false;
                            }
                            throw e;
                        } finally {
                            // This runs on both paths. After an exception, signatureIsValid is
                            // still false, so true is passed.
                            vr.processSignerInfo(signer, !signatureIsValid);
                        }
                        // A verify call that returns false still counts as SUCCESS for the task,
                        // with isValid false and a localized digest-mismatch cause.
                        vr.status = ETaskResultStatus.SUCCESS;
                        vr.isValid = signatureIsValid;
                        if (!signatureIsValid)
                            vr.failureCause = ResourceHelper.getInstance().getLocalizedString(getClass(),
                                                                                              "signatureDigestNotEqualDataDigest");
                    } catch (Exception e) {
                        if (e.getMessage() == null)
                            e.printStackTrace();
                        // An exception fails only this signer's result and is logged with the
                        // ticket id; the loop goes on to the next signer.
                        vr.status = ETaskResultStatus.FAILURE;
                        vr.failureCause = Util.getExceptionMessage(e);
                        LoggerHelper.getLogger().error(
                                LoggerMessage.builder(Util.getExceptionMessage(e))
                                             .ticketUuid(ticketContext.getId().toString())
                                             .build()
                                             .getFormattedMessage()
                        );
                    } finally {
                        // Each signer adds one result. For example, two signers where the second
                        // throws give the list [SUCCESS, FAILURE].
                        verifyResults.add(vr);
                    }
                }

                // caseCount is zero only when the document had no signers. In that case an
                // IllegalStateException is thrown rather than returning an empty list.
                if (caseCount == 0) {
                    String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "emptySignerList");
                    throw new IllegalStateException(lMessage);
                } else {
                    return verifyResults;
                }
            }

            default:
                throw new RuntimeException(
                        "Неможливо визначити формат електронного підпису та послідуючий порядок його перевірки.");
        }
    }
}
