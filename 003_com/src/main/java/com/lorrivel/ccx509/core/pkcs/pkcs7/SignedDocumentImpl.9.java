package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateLoadException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignatureException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509TimeStampException;
import com.lorrivel.ccx509.CCX509Timestamp;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions.TimestampOption;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.ascm.SignatureProvider;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.crypto.CryptoConfig;
import com.lorrivel.ccx509.core.crypto.JCEHelper;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckerParameters.Option;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.CertificationPathBuilder;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidator;
import com.lorrivel.ccx509.core.pkix.CertificationPathValidatorParameters;
import com.lorrivel.ccx509.core.tsa.TimestampImpl;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.MessageDigestFunctionImpl;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERTaggedObject;
import ply.bouncycastle.asn1.ess.ESSCertIDv2;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

public class SignedDocumentImpl implements SignedDocument {

    /**
     * Flags for verifyWithResult. An empty set runs every check with the caller's revocation
     * limits.
     */
    enum VerifyWithResultOptions {
        COMPLETE_REV_CHECK,
        SKIP_SIGNATURE_VERIFICATION,
        SKIP_SIG_TIMESTAMP_VERIFICATION,
        SKIP_DATA_TIMESTAMP_VERIFICATION
    }

    private X509Manager x509Mgr;
    protected ASN1ObjectIdentifier encap_content_type;
    protected ArrayList<AlgorithmIdentifier> digest_algorithms;
    protected boolean relaxed_attribute_checking = false;

    /**
     * Immutable result of one signer check: the validity flag, the path that was built, and the
     * revocation outcome.
     */
    public static class SigVerificationResult {

        private final CertificationPath certPath;
        private final CertificateRevocationCheckResult revocationCheckResult;
        private final boolean sigValid;

        public SigVerificationResult(boolean sigValid, CertificationPath certPath, CertificateRevocationCheckResult revocationCheckResult) {
            this.sigValid = sigValid;
            this.certPath = certPath;
            this.revocationCheckResult = revocationCheckResult;
        }
        public CertificationPath getCertPath() { return certPath; }
        public CertificateRevocationCheckResult getRevocationCheckResult() { return revocationCheckResult;}
        public boolean isSigValid() { return sigValid; }
        public boolean getSigValid() { return sigValid; }
    }
    
    
    public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo
    {
        protected X509AttributeSet authAttributes;
	protected final boolean counterSignature;
		
	// Если counterSignature true, это контр-подпись.
	SigVerificationResult verifyWithResult(SignatureVerifyOptions options,
		MessageDigestFunction digestFunction,
                Set<? extends VerifyWithResultOptions> verifyOptions)
		throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, 
			CCX509CertificateNotValidException, CCX509TimeStampException,
			CCX509Exception, IOException{

          // This check runs before anything else, so no attribute is read when it fails.
          assertClosed();
          
          final String methodName = "verifyWithResult: ";

          boolean skipSignatureVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIGNATURE_VERIFICATION);
          boolean skipDataTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_DATA_TIMESTAMP_VERIFICATION);
          boolean skipSigTimestampVerification = verifyOptions.contains(VerifyWithResultOptions.SKIP_SIG_TIMESTAMP_VERIFICATION);

          CryptoConfig cryptoConfig = getX509Mgr().getConfig().getCryptoConfig();
               
              
          if(DebugHelper.debugging())
                DebugHelper.println(methodName + "verifyOptions: " + options);
          // Проверяем algorithmIdentifier в digest_algorithms
          boolean algIdFound = false;
          AlgorithmIdentifier digest_alg_id = getDigestAlgorithm();
          for(AlgorithmIdentifier algId : digest_algorithms){
              // The digest algorithm named in SignerInfo must also appear in the digestAlgorithms
              // list of SignedData.
              if(equalsAlgIds(digest_alg_id, algId))
              {
                  algIdFound = true;
                  break;
              }
          }
          if(!algIdFound)
          {
              DebugHelper.println(methodName + methodName + "Digest algorithm specified in SignerInfo, not found in digestAlgorithms list in SignedData: " + digest_alg_id);
              throw new CCX509InvalidSignatureFormatException("Алгоритм гешування, що вказаний у SignerInfo, відсутній у SignedData.");
          }

          // подписанные атрибуты                  
          if ( authAttributes.isEmpty() )
                throw new CCX509InvalidSignatureFormatException("Відсутні підписані атрибути.");
          
          //Выполняем проверку типа контента.
          //Для контр-подписи проверку типа контента не выполняем.
          if(!counterSignature){
              ASN1ObjectIdentifier content_type = get_content_type();
              if(!content_type.equals(encap_content_type)) // Контент в документе отличается
                      throw new CCX509InvalidSignatureFormatException("У підписаних атрибутах значення content-type не співпадає з тим, шо вказане у SignedData.");
          }

          // Берём message-digest из подписанных атрибутов
          byte[] messageDigestBytes = get_message_digest();

          // Время подписи: signing-time из атрибутов, если это разрешено опциями
          Date signing_time = null;
          // signing-time is read only when getUseUntrustedSigType allows it. Otherwise it is left
          // null and replaced later.
          if(options.getUseUntrustedSigType())
              signing_time = get_signing_time();

          IgnoreUseRequire embeddedCertUsage = options.getEmbeddedCertsUsage();
          CertificationPath certPath = getSignerCertPath(embeddedCertUsage);
          
          CCX509Certificate signer_cert = certPath.getUserCert();
          
          ESSCertIDv2[] cert_id_v2_list = null;
          // With relaxed attribute checking, the signer certificate is not matched against
          // ESSCertIDv2.
          if(!relaxed_attribute_checking){             
              try{
                  cert_id_v2_list = get_cert_id_v2();
                  // The first ESSCertIDv2 entry is taken as the signer's. An empty list fails
                  // here, and the error is rewrapped by the catch below.
                  ESSCertIDv2 signerCertId = cert_id_v2_list[0];
                  ESSCertIDv2 loadedSignerCertId = signer_cert.get_ESSCertIDv2(
                          cryptoConfig, signerCertId.getHashAlgorithm());
                  byte[] signerCertHash = signerCertId.getCertHash();
                  byte[] loadedSignerCertHash = loadedSignerCertId.getCertHash();
                  if(!Arrays.equals(signerCertHash, 
                          loadedSignerCertHash))
                      throw new CCX509SignatureException(
                              "Завантажений сертифікат підписувача не відповідає тому, що вказаний в підписі в ідентифікаторі ESSCertIDv2.");
              } catch(Exception e) {
                  // This also catches the mismatch exception thrown above, so a hash mismatch
                  // reaches the caller wrapped in the structure-error message.
                  throw new CCX509SignatureException(
                          "Помилка у структурі ідентифікатора сертифіката підписувача ESSCertIDv2: " 
                                  + e.getLocalizedMessage(), e);
              }
          }

          // When signing-time is not used or not present, validation time defaults to now. A
          // verified signature timestamp below can still replace it.
          if ( null==signing_time )
                signing_time = new Date();
                
          // Проверка ts            
          SignatureVerifyOptions.TimestampOption sigTimestampOption = options.getSignatureTimestampOption();
          if(sigTimestampOption != TimestampOption.IGNORE){
              Collection<? extends CCX509Timestamp> tsList = getSignatureTimestamps();
              TimestampImpl oldestTimestamp = null;
              if(!tsList.isEmpty()){
                  SignatureVerifyOptions tsVerifyOptions = deriveTimestampVerifyOptions(options);
                  oldestTimestamp = 
                          verifyAllSignatureTimestamps(tsList, tsVerifyOptions, skipSigTimestampVerification);
              } else {
                  // Only VERIFY_OR_FAIL_IF_NOT_PRESENT makes a missing timestamp an error. Other
                  // options that are not IGNORE accept its absence.
                  if(sigTimestampOption 
                          == TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT)
                      throw new CCX509TimeStampException(
                              "Цифровий підпис не був завірений позначкою часу.");
              }
              
              // The oldest signature timestamp takes precedence over signing-time. The certificate
              // path is then validated at that moment, which is why this step must run before path
              // validation.
              if(null != oldestTimestamp)
                  signing_time = oldestTimestamp.getTime();
          }

          // Проверяем цепочку сертификатов подписывающего и их статус
          CertificateRevocationCheckResult revCheckResult = null;
          if(!options.getSkipCertValidityCheck()) {
            CertificationPathBuilder pathBuilder = x509Mgr.getCertPathBuilder();
            CertificationPathValidator.ValidFor op = 
              CertificationPathValidator.ValidFor.SIGN_VERIFY;
            CertificationPathValidator certPathValidator =
              x509Mgr.getCertPathValidator(op);

            CertificationPathValidatorParameters validatorParams = 
              certPathValidator.getParameters();
            validatorParams.setCertPathBuilder(pathBuilder);
            CertificateRevocationCheckerParameters revParams = 
                    validatorParams.getRevocationCheckerParams();
            
            boolean revParamsModified = false;
            
            // Unless revocation checking is limited to the signer, or COMPLETE_REV_CHECK is
            // requested, revocation checking is forced on and PREFER_CRLS, ONLY_END_ENTITY and
            // SOFT_FAIL are cleared.
            if(!options.getLimitRevocationCheckToSignerOnly()
                    || verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK)){
                validatorParams.setSkipRevocationCheck(false);
                revParams.removeOptions(Option.PREFER_CRLS, 
                        Option.ONLY_END_ENTITY, Option.SOFT_FAIL);
                revParamsModified = true;
            }
            if(options.getEmbeddedCertStatusUsage().enabled()) {
                try {
                    Map<CCX509Certificate, List<BasicOcspResponse>> ocspResponses = buildRevocationCheckerInfo(options, certPath);

                    revParams.setOcspResponses(ocspResponses);
                    // This applies the same condition as above in reverse, so ONLY_END_ENTITY is
                    // set only when revocation checking stays limited to the signer.
                    if(options.getLimitRevocationCheckToSignerOnly()
                            && !verifyOptions.contains(VerifyWithResultOptions.COMPLETE_REV_CHECK))
                        revParams.setOption(Option.ONLY_END_ENTITY);
                    
                    // When embedded status is used but not required, an online check is allowed
                    // for certificates that have no embedded response.
                    if(!options.getEmbeddedCertStatusUsage().required())
                        revParams.setOption(Option.ALLOW_ONLINE_CHECK_IF_OFFLINE_MISSING);
                    
                    revParamsModified = true;
                } catch (Exception e) {
                    if(DebugHelper.debugging());
                    DebugHelper.println(String.format("%s: %s", 
                            methodName, e.getLocalizedMessage()));
                    DebugHelper.println(e);
                    // Only REQUIRE turns a bad embedded status into a failure. Otherwise the error
                    // is dropped and validation continues without those responses.
                    if(options.getEmbeddedCertStatusUsage() == IgnoreUseRequire.REQUIRE)
                        throw new CCX509InvalidSignatureFormatException(
                                "Помилка у форматі вбудованої інформації про статус сертифіката: " 
                                    + e.getLocalizedMessage(), e);
                }
            }
            // The parameters are written back only when this call changed them.
            if(revParamsModified)
                validatorParams.setRevocationCheckerParams(revParams);

            certPathValidator.setParameters(validatorParams);
            certPathValidator.validate(op,
                    certPath, signing_time);
            revCheckResult = certPathValidator.getRevocationCheckResult();
          } else {
            // When certificate validity checking is skipped, an empty revocation result is
            // returned instead of null.
            revCheckResult = CertificateRevocationCheckResult.getEmptyInstance();
          }

          // Вычисление digest
          DigestInfo contentDigestInfo = null;
          if(!skipSignatureVerification){
            contentDigestInfo = calculateMessageDigestFunction(digest_alg_id, 
                            digestFunction);
            // A digest mismatch is reported as an invalid signature, not as an exception. The
            // certificate path and revocation result are still returned.
            if(!Arrays.equals(contentDigestInfo.getDigest(), messageDigestBytes)) {
                DebugHelper.println("Геш даних не співпадає з гешем у атрибуті message-digest.");
                return new SigVerificationResult(false, certPath, revCheckResult);
            }
            
            // Content timestamps are checked only after the data digest has matched, because each
            // timestamp is compared with that digest.
            if(!skipDataTimestampVerification){
              SignatureVerifyOptions.TimestampOption dataTimestampOption = options.getDataTimestampOption();
              if(dataTimestampOption != TimestampOption.IGNORE){
                Collection<CCX509Timestamp> tsList = getContentTimestamps();
                if(!tsList.isEmpty()){
                    SignatureVerifyOptions tsVerifyOptions = deriveTimestampVerifyOptions(options);
                    for(CCX509Timestamp ts : tsList){
                        // Null entries in the timestamp list are skipped.
                        if(null != ts){
                            boolean verified = ((TimestampImpl)ts).verifySignature(tsVerifyOptions);
                            if(!verified)
                                throw new CCX509TimeStampException("Недійсний цифровий підпис позначки часу підписаних даних.");
                            byte[] tsContentHash = ((TimestampImpl)ts).getMessageImprint().getHashedMessage();
                            // The message imprint of the timestamp must equal the content digest
                            // computed with the signer's digest algorithm.
                            if(!Arrays.equals(contentDigestInfo.getDigest(), tsContentHash))
                                    throw new CCX509TimeStampException("Недійсна позначка часу підписаних даних.");
                        }
                    }
                } else {
                    if(dataTimestampOption 
                            == TimestampOption.VERIFY_OR_FAIL_IF_NOT_PRESENT)
                        throw new CCX509TimeStampException("Відсутня позначка часу підписаних даних.");
                }
              }
            }
          }
          
          // Проверка подписи
          if(!skipSignatureVerification)
          {
              KeyMediaProvider media_provider = x509Mgr.getKeyMedia();
              ASN1ObjectIdentifier sigAlgOid = getDigestEncryptionAlgorithm().getAlgorithm();
              SignatureProvider sign_provider = 
                      media_provider.initVerify(sigAlgOid, signer_cert);
              // Подписываются атрибуты в DER-кодировке как SET (тег 0x31), а не с неявным тегом [0]
              DERTaggedObject tagged_authenticated_attributes = 
                      new DERTaggedObject(false, 0, authAttributes);
              byte[] signed_attributes_bytes = tagged_authenticated_attributes.getDEREncoded();
              // The signature covers the attributes encoded as an explicit SET OF, so the implicit
              // [0] tag byte is overwritten with the SET tag 0x31. Length and content bytes are
              // the same in both encodings, so only the first byte changes.
              signed_attributes_bytes[0] = (byte) 0x31;
              sign_provider.update(signed_attributes_bytes);
              // Для ДСТУ 4145 значение подписи передаётся вместе с DER-заголовком OCTET STRING
              byte[] signature;
              if(JCEHelper.isDSTU4145AlgOid(sigAlgOid)){
                signature = getEncryptedDigest().getDEREncoded();
                // This matches a value wrapped in two OCTET STRING headers, both with single-byte
                // lengths. For example, 04 42 04 40 plus 64 bytes has length 68, and signature[3]
                // is 0x40 = 68 - 4. Dropping the first two bytes leaves 04 40 plus 64 bytes, which
                // is the single-header form the DSTU 4145 path expects.
                if(signature[2] == 4 && signature[3] == signature.length - 4){
                    // Кажется, имеет место двойное оборачивание сигнатуры. Не соответствует стандарту.
                    DebugHelper.println("'signature' field seems contain signature value enveloped in OCTET STRING - wrong!");
                    // Without this option the double-wrapped value is passed on unchanged and is
                    // verified as it is.
                    if(options.getAllowDoubleEnvelopedSig()) {
                        byte[] newSignature = new byte[signature.length - 2];
                        System.arraycopy(signature, 2, newSignature, 0, signature.length - 2);
                        signature = newSignature;
                        if(DebugHelper.debugging())
                            DebugHelper.println("New signature value: " + DSTUUtils.toHex(signature));
                    }
                }
              } else {
                  // For algorithms other than DSTU 4145 the verifier gets the bare signature
                  // bytes, with no DER header.
                  signature = getEncryptedDigest().getOctets();
              }
              boolean signature_valid = sign_provider.verify(signature);
              return new SigVerificationResult(signature_valid, certPath, revCheckResult);
          }
          // When signature verification is skipped, the result reports valid. Only the checks that
          // ran above back this value.
          return new SigVerificationResult(true, certPath, revCheckResult);
        }

        @Override
        public boolean verify(SignatureVerifyOptions options,
                MessageDigestFunction digestFunction) 
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, 
                    CCX509CertificateNotValidException, CCX509TimeStampException,
                    CCX509Exception, IOException {
            Set<? extends VerifyWithResultOptions> verifyWithResultOptions = Collections.emptySet();
            SigVerificationResult verifyResult = verifyWithResult(options, digestFunction, verifyWithResultOptions);
            // The public entry point passes no extra flags, so no verification step is skipped.
            return verifyResult.getSigValid();
        }
        
        @Override
        public boolean verify(SignatureVerifyOptions options,
                InputStream detached_data)
            throws CCX509InvalidSignatureFormatException, CCX509CertificateLoadException, 
                    CCX509CertificateNotValidException, CCX509TimeStampException,
                    CCX509Exception, IOException{

          Set<? extends VerifyWithResultOptions> verifyWithResultOptions = Collections.emptySet();
          // The detached data is read through a digest function, so it is hashed with the signer's
          // digest algorithm inside verifyWithResult.
          MessageDigestFunction digestFunction = new MessageDigestFunctionImpl(detached_data);
          SigVerificationResult verifyResult = verifyWithResult(options, digestFunction, verifyWithResultOptions);
          return verifyResult.getSigValid();
        }
    }
}
