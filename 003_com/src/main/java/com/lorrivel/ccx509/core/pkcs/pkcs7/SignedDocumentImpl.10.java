package com.lorrivel.ccx509.core.pkcs.pkcs7;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.CertificateIdentifierInfo;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.SignedDocumentSigType;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateIdentifier;
import com.lorrivel.ccx509.core.ocsp.CompleteRevocationRefs;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.iitquirks.OtherCertIdWithQuirks;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.cms.SignerIdentifier;
import ply.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public class SignedDocumentImpl implements SignedDocument {



    public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo {

        protected X509AttributeSet authAttributes;

        /**
         * Verifies the signature against the encapsulated content.
         *
         * @throws IllegalStateException if the document has detached content
         */
        @Override
        public boolean verify(SignatureVerifyOptions options) throws CCX509InvalidSignatureFormatException,
                CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509TimeStampException,
                CCX509Exception, IllegalStateException {
            SignedDocumentImpl.this.assertClosed();
            byte[] encapsulatedContentData = getEncapContentData();
            // A null here means the content was detached. The caller must then supply the data
            // through the stream overload.
            if (encapsulatedContentData == null) {
                throw new IllegalStateException("Документ було створено з відкрипленими підписуваними даними.");
            }
            ByteArrayInputStream is = new ByteArrayInputStream(encapsulatedContentData);
            try {
                return verify(options, is);
            } catch (IOException ex) {
                // The stream is in memory, so an IOException here is wrapped as an internal
                // library error.
                throw new CCX509Exception("Внутрішня помилка: " + ex.getLocalizedMessage(), ex);
            }
        }

        /**
         * @return - issuerName and certSerialNumber of signer info
         */
        @Override
        public CertificateIdentifierInfo getCertIdInfo() {
            SignedDocumentImpl.this.assertClosed();
            final SignerIdentifier sid = getSID();
            final CertificateIdentifier certId = new CertificateIdentifier(sid);
            return certId;
        }



        @Override
        public SignedDocumentSigType getSigType() {
            SignedDocumentImpl.this.assertClosed();
            boolean hasSigPolicyId = false;
            boolean hasCACertRefs = false;
            boolean hasCACertValues = false;
            boolean hasRevocationRefs = false;
            boolean hasRevocationValues = false;
            boolean hasSignatureTimestamp = false;
            boolean hasSignerCert = false;
            // Any failure to load the signer certificate counts as "no signer certificate". That
            // only blocks X-Long and never fails the call.
            try {
                CCX509Certificate signerCert = getEmbeddedSignerCertificate();
                if (null != signerCert) hasSignerCert = true;
            } catch (Exception ex) {
                // silently omit
            }
            // Unsigned-attribute-free signers with no signed attributes have no policy id, so a
            // missing set is treated like an empty one.
            if (null != authAttributes) {
                X509Attribute sigPolicyAttr = authAttributes.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId);
                if (null != sigPolicyAttr && !sigPolicyAttr.isEmpty()) hasSigPolicyId = true;
            }
            try {
                Collection<? extends OtherCertIdWithQuirks> certRefs = getCompleteCertificateRefs(false);
                if (certRefs.size() > 0) hasCACertRefs = true;
                Set<? extends CCX509Certificate> certValues = get_embedded_ca_certificates();
                if (certValues.size() > 0) hasCACertValues = true;
            } catch (CCX509InvalidSignatureFormatException ex) {
                DebugHelper.println("getSigType: error in complete certificate refs: " + ex.getLocalizedMessage());
                DebugHelper.println(ex);
                // A malformed certificate-refs attribute ends the check at BES, even if a policy
                // id was found above. A malformed revocation attribute below is only logged and
                // counts as absent.
                return SignedDocumentSigType.CAdES_BES;
            }
            try {
                CompleteRevocationRefs revRefs = getCompleteRevocationRefs();
                if (null != revRefs && !revRefs.isEmpty()) hasRevocationRefs = true;
            } catch (CCX509InvalidSignatureFormatException ex) {
                DebugHelper.println("Error in complete revocation references: " + ex.getLocalizedMessage());
                DebugHelper.println(ex);
            }
            // Revocation values are only read when references exist, because C and X-Long both
            // need the references anyway.
            if (hasRevocationRefs) {
                try {
                    RevocationValues revValues = getCompleteRevocationValues();
                    if (null != revValues && revValues.hasOcspVals()) hasRevocationValues = true;
                } catch (CCX509InvalidSignatureFormatException ex) {
                    DebugHelper.println("Error in complete revocation values: " + ex.getLocalizedMessage());
                    DebugHelper.println(ex);
                }
            }
            Collection<? extends CCX509Timestamp> sigTimestamps = getSignatureTimestamps();
            if (!sigTimestamps.isEmpty()) hasSignatureTimestamp = true;

            SignedDocumentSigType sigType = SignedDocumentSigType.CAdES_BES;
            if (hasSigPolicyId) sigType = SignedDocumentSigType.CAdES_EPES;
            // A timestamp replaces EPES with T, so a timestamped signature with a policy id is
            // still reported as T or higher.
            if (hasSignatureTimestamp) {
                sigType = SignedDocumentSigType.CAdES_T;
                // Ranks only go up from T, and each needs the one below. C needs both certificate
                // and revocation references, and X-Long also needs the CA certificates, OCSP
                // values and the signer certificate. Without a timestamp, refs and values never
                // raise the level.
                if (hasCACertRefs && hasRevocationRefs) {
                    sigType = SignedDocumentSigType.CAdES_C;
                    if (hasCACertValues && hasRevocationValues && hasSignerCert) {
                        sigType = SignedDocumentSigType.CAdES_X_Long;
                    }
                }
            }
            return sigType;
        }
    }


    class CounterSignerInfo extends SignerInfo {

        SignerInfo parentSignerInfo;

        public CounterSignerInfo(SignerInfo parentSignerInfo, ASN1Sequence seq) {
            // The parent is kept so a counter-signature can be traced back to the signer it
            // countersigns.
            super(seq, true);
            this.parentSignerInfo = parentSignerInfo;
        }
    }
}
