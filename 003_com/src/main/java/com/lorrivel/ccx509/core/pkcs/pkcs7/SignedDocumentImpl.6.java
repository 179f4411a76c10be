package com.lorrivel.ccx509.core.pkcs.pkcs7;

import com.lorrivel.DSTU4145Core.DSTUUtils;
import com.lorrivel.ccx509.CCX509CertificateNotFoundException;
import com.lorrivel.ccx509.CCX509InvalidSignatureFormatException;
import com.lorrivel.ccx509.CCX509SignerInfo;
import com.lorrivel.ccx509.CCX509UnsupportedAlgorithmException;
import com.lorrivel.ccx509.IgnoreUseRequire;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignatureVerifyOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.X509Manager;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.CertificateCache;
import com.lorrivel.ccx509.core.certs.CertificateCacheFactory;
import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.core.crl.CCX509CertificateStatus;
import com.lorrivel.ccx509.core.ocsp.BasicOcspResponse;
import com.lorrivel.ccx509.core.ocsp.CompleteRevocationRefs;
import com.lorrivel.ccx509.core.ocsp.OcspIdentifier;
import com.lorrivel.ccx509.core.ocsp.OcspListID;
import com.lorrivel.ccx509.core.ocsp.OcspResponsesID;
import com.lorrivel.ccx509.core.ocsp.RevocationValues;
import com.lorrivel.ccx509.core.pkcs.X509Attribute;
import com.lorrivel.ccx509.core.pkcs.X509AttributeSet;
import com.lorrivel.ccx509.core.pkix.CertificateRevocationCheckResult;
import com.lorrivel.ccx509.core.pkix.CertificateSelector;
import com.lorrivel.ccx509.core.pkix.CertificationPath;
import com.lorrivel.ccx509.core.pkix.iitquirks.OtherCertIdWithQuirks;
import com.lorrivel.ccx509.core.utils.DebugHelper;
import com.lorrivel.ccx509.core.utils.X509CertHelper;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.ASN1Encodable;
import ply.bouncycastle.asn1.esf.OtherHash;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.GeneralName;
import ply.bouncycastle.asn1.x509.GeneralNames;
import ply.bouncycastle.asn1.x509.IssuerSerial;

public class SignedDocumentImpl implements SignedDocument
{
    private X509Manager x509Mgr;
    
    public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo
    {
        /**
         * Впорядкувати список сертифікатів відповідно до їх посилань.
         * 
         * @param certRefs Посилання на сертифікати.
         * @param certList Множина сертифікатів.
         * @return Упорядкований список сертифікатів.
         * @throws CCX509InvalidSignatureFormatException Помилка у форматі ЕЦП.
         * @throws CCX509CertificateNotFoundException Не знайдено сертифікат, на
         * який є посилання в переданому переліку посилань.
         */        
        private
        List<CCX509Certificate> orderCertList(
            Collection<? extends OtherCertIdWithQuirks> certRefs,
            Collection<? extends CCX509Certificate> certList
            ) throws CCX509InvalidSignatureFormatException,
CCX509CertificateNotFoundException
        {
            // Сертифікати з certList будемо шукати в цьому кеші в першу чергу.
            CertificateCache cache = CertificateCacheFactory.createLocal(
                certList, false);
            
            // Шаблон сертифікатів
            CertificateSelector sel = new CertificateSelector();
            
            // The result has exactly one entry per reference, in reference order. An unresolved
            // reference throws instead of leaving a gap, so callers can walk this list in step
            // with the revocation references.
            ArrayList<CCX509Certificate> orderedList =
                new ArrayList<CCX509Certificate>();
            
            // Each reference is either hash-based, with no IssuerSerial, or based on issuer and
            // serial.
            for (OtherCertIdWithQuirks certId: certRefs)
            {
                IssuerSerial issuerSerial = certId.getIssuerSerial();
                
                // Hash references are matched only against certList, never the cache or the
                // trusted anchors. The hash is recomputed for each candidate with the reference's
                // own algorithm.
                if (null == issuerSerial)
                {
                    AlgorithmIdentifier hashAlgId = certId.getAlgorithmHash();
                    byte[] certIdHash = certId.getCertHash();
                    // Посилання за геш-кодом.
                    CCX509Certificate foundCert = null;
                    
                    int index = 0;
                    
                    for (CCX509Certificate cert: certList)
                    {
                        // A candidate whose hash cannot be computed aborts the whole lookup, even
                        // if a later candidate would have matched.
                        try
                        {
                            OtherCertIdWithQuirks certOtherCertId =
                                cert.getOtherCertIdWithQuirks(hashAlgId, false);
                        
                            if (Arrays.equals(
                                certIdHash, certOtherCertId.getCertHash()))
                            {
                                // When several certificates share the hash, the first in
                                // certList's iteration order wins.
                                foundCert = cert;
                                break;
                            }
                        }
                        catch (CCX509UnsupportedAlgorithmException e)
                        {
                            throw new CCX509InvalidSignatureFormatException(
String.format(
"Помилка у форматі OtherCertID: непідтримуваний алгоритм геша сертифіката: %s.",
hashAlgId.getAlgorithm()));
                        }
                        catch (CertificateEncodingException e)
                        {
                            throw new CCX509InvalidSignatureFormatException(
String.format(
"Помилка у форматі OtherCertID: помилка кодування сертифіката: %s.", cert), e);
                        }
                    }
                    
                    if (null == foundCert)
                    {
                        throw new CCX509CertificateNotFoundException(
String.format(
"Не знайдено сертифікат по посиланню [%d] за гешем %s.", index, DSTUUtils.toHex(certIdHash)));
                    }
                    
                    orderedList.add(foundCert);
                    
                    ++ index;
                    
                    continue; // for certId..
                }
                
                GeneralNames names = issuerSerial.getIssuer();
                X500Principal issuer = null;
                
                // Only the first directoryName entry is used and other GeneralName kinds are
                // ignored. A reference with no directoryName is rejected below.
                for (GeneralName genName: names.getNames())
                {
                    if (GeneralName.directoryName != genName.getTagNo())
                    {
                        // Пропускаємо інші типи імен.
                        continue; // for genName..
                    }
                    
                    try
                    {
                        // The name is rebuilt from its DER encoding so it can be compared as an
                        // X500Principal by the selector.
                        issuer = new X500Principal(
                            genName.getName().getDERObject().getDEREncoded());
                    }
                    catch (Exception e)
                    {
                        throw new CCX509InvalidSignatureFormatException(
                            "Помилка у форматі імені в OtherCertID: " +
                            e.getLocalizedMessage(), e);
                    }
                    
                    break; // for genName..
                }
                
                if (null == issuer)
                {
                    throw new CCX509InvalidSignatureFormatException(
                        "Помилка у форматі OtherCertID: не знайдено ім'я " +
                        "видавця.");
                }
                
                // getPositiveValue reads the serial as unsigned, so an encoding with the high bit
                // set still gives a non-negative number.
                BigInteger serial = issuerSerial.getSerial().getPositiveValue();
                
                // The selector is reused across references, and this call replaces the previous
                // criteria.
                sel.setIssuerAndSerial(issuer, serial);
                
                // Спочатку шукаємо у кеші.
                Set<? extends CCX509Certificate> foundCerts =
                    cache.get(sel);
                
                // A certificate absent from certList is accepted only if it is a trusted anchor.
                if (foundCerts.isEmpty())
                {
                    // Не знайдено. Пошукаємо серед довірених сертифікатів. 
                    foundCerts = x509Mgr.getTrustedAnchorMgr().
                        getTrustedAnchors(sel);
                }
                
                if (foundCerts.isEmpty())
                {
                    throw new CCX509CertificateNotFoundException(
String.format(
"Не знайдено сертифікат по посиланню: видавець: %s, номер: %s",
                    issuer.toString(), serial.toString()));
                }
                
                // If several certificates match, whichever the set's iterator yields first is
                // used.
                orderedList.add(foundCerts.iterator().next());
                
            } // for certId
            
            return orderedList;
        }
        
        protected X509AttributeSet unauthAttributes;
        protected int modificationCount;
        
        /**
         * Додавання в неаутентифіковані атрибути цифрового підпису посилання на
         * комплект довідкової інформації та комплект значень. Порядок
         * кваліфікованих сертифікатів з довідкової інформації відповідає порядку
         * посилань на сертифікати в об'єкті підписувача.
         * 
         * @param quirks Поправки.
         * @param certPath Шлях сертифікації.
         * @param revInfo Дані щодо статусів сертифікатів.
         * @throws IllegalArgumentException Помилка у вхідних даних.
         * @throws CCX509InvalidSignatureFormatException Помилка у форматі ЕЦП.
         * @throws CCX509CertificateNotFoundException У ЕЦП є посилання на
         * сертифікати, які не знайдено в шляху сертифікації.
         */
        void setRevocationInfo(
            SignatureCreateOptions.Quirks quirks,
            CertificationPath certPath,
            CertificateRevocationCheckResult revInfo
            ) throws IllegalArgumentException,
CCX509InvalidSignatureFormatException, CCX509CertificateNotFoundException
        {
            // This method writes what buildRevocationCheckerInfo reads: one reference and one OCSP
            // value per non-root certificate, in the order of the signer's certificate references.
            // The reader skips roots the same way, so any change to which certificates are skipped
            // here must be mirrored there.
            final CCX509Config config = x509Mgr.getConfig();
            List<? extends CCX509Certificate> certList =
                certPath.getCertificates();
            
            // Посилання на сертифікати в цифровому підписі.
            ArrayList<OtherCertIdWithQuirks> certRefs = new ArrayList<OtherCertIdWithQuirks>(
                getCompleteCertificateRefs(true)
                );
            
            // Without certificate references there is no order to attach the revocation data to.
            if (certRefs.isEmpty())
            {
                throw new IllegalArgumentException(
"В цифровому підписі відсутні посилання на сертифікати.");
            }
            
            ArrayList<CrlOcspRef> revRefs = new ArrayList<CrlOcspRef>();
            ArrayList<BasicOcspResponse> ocspValues =
                new ArrayList<BasicOcspResponse>();
            
            List<CCX509Certificate> orderedCertList =
                orderCertList(certRefs, certList);
            
            // Every non-root certificate needs a successful status that carries an OCSP response.
            // Any failure throws before an attribute is added, so unauthAttributes stays
            // unchanged.
            for (CCX509Certificate cert: orderedCertList)
            {
                if (cert.isRoot())
                {
                    // Кореневий сертифікат не потребує інформації про відкликання.
                    continue;
                }
                CCX509CertificateStatus status = revInfo.getStatus(cert);
                if (null == status)
                {
                    throw new IllegalArgumentException(String.format(
"Не знайдена відповідь OCSP для сертифіката %s.",
                X509CertHelper.getCertNamesSerialAndKeyIdText(cert)));
                }
                if (! status.is_successful())
                {
                    throw new IllegalArgumentException(String.format(
"Неможливо збереження неуспішної відповіді OCSP для сертифіката %s.",
                X509CertHelper.getCertNamesSerialAndKeyIdText(cert)));
                }
                BasicOcspResponse ocspResp = status.getOcspResponse();
                
                if (null == ocspResp)
                {
                    throw new IllegalArgumentException(String.format(
"Підтримується збереження тільки відповіді OCSP для сертифіката %s.",
                X509CertHelper.getCertNamesSerialAndKeyIdText(cert)));
                }
                
                if (SignatureCreateOptions.Quirks.
                    getLimitOcspResponseCertsIITQuirksEffectiveValue(
                        quirks, config))
                {
                    // Trimming happens before the reference is built, so the reference and the
                    // stored value come from the same response object.
                    ocspResp = ocspResp.limitCertificatesToServerOnly();
                }
                
                CrlOcspRef ref = new CrlOcspRef(ocspResp);

                // revRefs and ocspValues grow together, so entry i of one describes entry i of the
                // other until the padding below.
                revRefs.add(ref);
                ocspValues.add(ocspResp);
                
                // With this quirk only the first non-root certificate in reference order gets a
                // reference and a value.
                if (SignatureCreateOptions.Quirks.
                    getLimitOcspResponsesToSignerOnlyIITQuirksEffectiveValue(
                        quirks, config))
                {
                    // Залишаємо відповідь тільки на перший некореневий сертифікат
                    break;
                }
            }
            
            if (SignatureCreateOptions.Quirks.
                getRevRefsAddNullsIITQuirksEffectiveValue(quirks, config))
            {
                // Nulls are appended at the end, not at root positions. For example, 3 ordered
                // certificates with one root give 2 references plus one trailing null.
                while (revRefs.size() < orderedCertList.size())
                {
                    revRefs.add(null);
                }
            }
            
            CompleteRevocationRefs compRevRefs = new CompleteRevocationRefs(revRefs);
            
            X509Attribute revRefAttr = compRevRefs.toAttribute();
            unauthAttributes.add(revRefAttr);
            // Each added attribute raises modificationCount once, so a completed call raises it by
            // 2.
            ++ modificationCount;
            
            RevocationValues revValues = new RevocationValues(ocspValues);
            
            X509Attribute attrRevValues = revValues.toAttribute();
            unauthAttributes.add(attrRevValues);
            ++ modificationCount;
        }
        
        /**
         * Пошук в масиві відповідей OCSP потрібної, за допомогою даних із
         * {@link OcspResponsesID }.
         * 
         * @param respList Список відповідей OCSP.
         * @param ocspResponsesId Дані для пошуку відповіді OCSP.
         * @return Знайдена відповідь, або null.
         */
        private
        BasicOcspResponse findOcspResponse(
            Collection<? extends BasicOcspResponse> respList,
            OcspResponsesID ocspResponsesId
            )
        {
            // Шукаємо відповідь на сертифікат за OcspResponsesID.
            
            OcspIdentifier refOcspId =
                ocspResponsesId.getOcspIdentifier();
            // This method returns null rather than throwing when no candidate fits or several fit.
            // The caller decides whether that is an error.
            OtherHash refOcspHash =
                ocspResponsesId.getOcspRepHash();
            
            ArrayList<BasicOcspResponse> ocspIdMatchedResponses =
                new ArrayList<BasicOcspResponse>();
            
            for (BasicOcspResponse resp: respList)
            {
                OcspIdentifier respOcspId = resp.getResponderId();
                
                // Candidates are first narrowed by responder identifier alone.
                if (respOcspId.equals(refOcspId))
                {
                    ocspIdMatchedResponses.add(resp);
                }
            }
            
            // A single responder match is returned without checking the hash, even when the
            // reference carries one.
            if (ocspIdMatchedResponses.isEmpty())
            {
                // Нема відповіді з потрібним OcspIdentifier.
                return null;
                
            }
            else if (ocspIdMatchedResponses.size() == 1)
            {
                // OcspIdentifier однозначно вказує на відповідь.
                return ocspIdMatchedResponses.get(0);
                
            }
            else if (null == refOcspHash)
            {
                // Several responses from the same responder and no hash to tell them apart are
                // ambiguous, so nothing is returned.
                return null;
            }
            
            // Уточнюємо посилання через геш відповіді.
            for (BasicOcspResponse resp: ocspIdMatchedResponses)
            {
                try
                {
                    // The hash is recomputed with the algorithm named in the reference, not a
                    // fixed one.
                    OtherHash respHash =
                        OcspResponsesID.getOtherHash(resp,
                            refOcspHash.getHashAlgorithm());
                    
                    if (Arrays.equals(
                            refOcspHash.getHashValue(),
                            respHash.getHashValue()))
                    {
                        // Знайдено!
                        return resp;
                    }
                }
                catch (NoSuchAlgorithmException e)
                {
                    // An unsupported algorithm only skips this candidate. It is logged only in
                    // debug mode, and the search can end in null.
                    if (DebugHelper.debugging())
                    {
                        DebugHelper.println(
"OcspResponsesID.getOtherHash: unsupported hash algorithm: " +
refOcspHash.getHashAlgorithm().getAlgorithm().getId());
                    }
                }
                
            } // for (BasicOcspResponse resp: ocspIdMatchedResponses)
            
            return null;
        }
        
        /**
         * Визначення сертифікатів з ланцюга сертифікації, що підлягають
         * перевірці щодо статусів, та відповідей OCSP для них.
         * 
         * @param verifyOptions Параметри перевірки.
         * @param certPath шлях сертифікації.
         * @return Таблиця, для кожного сертифіката в якій перелік
         * відповідей OCSP (BasicOCSPResponse).
         * @throws CCX509InvalidSignatureFormatException Помилка у форматі ЕЦП.
         * @throws CCX509CertificateNotFoundException У ЕЦП є посилання на
         * сертифікати, які не знайдено в шляху сертифікації. 
         */
        public
        Map<CCX509Certificate, List<BasicOcspResponse>> buildRevocationCheckerInfo(
            SignatureVerifyOptions verifyOptions,
            CertificationPath certPath
            ) throws CCX509InvalidSignatureFormatException,
CCX509CertificateNotFoundException
        {
            // The ordered certificates and the revocation references are walked in lockstep. One
            // reference is consumed per non-root certificate, which is the same skipping rule
            // setRevocationInfo uses when writing.
            SignedDocumentImpl.this.assertClosed();
            final String methodName = "buildRevocationCheckerInfo: ";
            // This setting decides every failure below. When status is required, a missing or
            // unresolvable piece throws. Otherwise it is skipped, and an empty map means there is
            // nothing to check.
            IgnoreUseRequire embeddedCertStatusUsage =
                verifyOptions.getEmbeddedCertStatusUsage();
            Collection<? extends CCX509Certificate> certList = certPath.getCertificates();
            Collection<? extends OtherCertIdWithQuirks> certRefs = getCompleteCertificateRefs(true);
            if (certRefs.isEmpty())
            {
                // Цифровий підпис повинен містити хоча б одне посилання на сертифікат.
                if (embeddedCertStatusUsage.required())
                {
                    throw new CCX509InvalidSignatureFormatException(
"Цифровий підпис не містить посилань на сертифікаті.");
                }
                return Collections.emptyMap();
            }
            
            List<? extends CCX509Certificate> orderedCertList =
                orderCertList(certRefs, certList);
            
            // The references are no longer needed once the order is fixed.
            certRefs = null;
            
            // Перевірка статусу сертифікатів
            
            CompleteRevocationRefs completeRevRefs =
                getCompleteRevocationRefs();
            
            if (null == completeRevRefs)
            {
                if (embeddedCertStatusUsage.required())
                {
                    throw new CCX509InvalidSignatureFormatException(
"Цифровий підпис не містить посилань на відповіді OCSP.");
                }
                return Collections.emptyMap();
            }
            
            Collection<? extends CrlOcspRef> revRefs = completeRevRefs.getRefs();
            
            RevocationValues revValues = getCompleteRevocationValues();
            if (null == revValues || (!revValues.hasOcspVals()))
            {
                String msg =
"Цифровий підпис не містить відповідей OCSP.";
                
                DebugHelper.println(msg);

                if (embeddedCertStatusUsage.required())
                {
                    throw new CCX509InvalidSignatureFormatException(msg);
                }
                return Collections.emptyMap();
            }
            
            Collection<? extends BasicOcspResponse> allOcspRespList =
                revValues.getOcspVals();
            
            // LinkedHashMap keeps the ordered-certificate sequence as its iteration order.
            LinkedHashMap<CCX509Certificate, List<BasicOcspResponse>> certToRespMap =
                new LinkedHashMap<CCX509Certificate, List<BasicOcspResponse>>();
            
            Iterator<? extends CCX509Certificate> itOrderedCertList =
                orderedCertList.iterator();
            
            Iterator<? extends CrlOcspRef> itRevRefs =
                revRefs.iterator();
            
            // index counts positions in orderedCertList, roots included, so messages name a
            // certificate position rather than a reference position.
            int index = 0;
            
            while (itOrderedCertList.hasNext())
            {
                CCX509Certificate cert = itOrderedCertList.next();
                
                // Roots do not consume a reference here, matching the writer.
                if (cert.isRoot())
                {
                    // Для кореневого сертифіката інформацію про статус не вказуємо.
                    ++ index;
                    continue;
                }
                
                if (! itRevRefs.hasNext())
                {
                    String msg =
String.format("У цифровому підписі відсутнє посилання на відповідь OCSP. Індекс посилання %d.", index);
                    DebugHelper.println(methodName + msg);
                    DebugHelper.println(methodName +
                        "Пов'язаний сертифікат: " + cert);
                    
                    // Відсутнє посилання на відповідь.
                    if (embeddedCertStatusUsage.required())
                    {
                        // With signer-only checking, a CA certificate left without a reference is
                        // accepted even when status is required. This fits signatures where only
                        // the first non-root certificate has a reference.
                        if (verifyOptions.getLimitRevocationCheckToSignerOnly()
                            && cert.isCA())
                        {
                            // Не вважаємо помилкою.
                        }
                        else
                        {
                            throw new CCX509InvalidSignatureFormatException(msg);
                        }
                    }
                    ++ index;
                    continue; // for ..itOrderedCertList
                }
                CrlOcspRef crlOcspRef = itRevRefs.next();
                
                OcspListID ocspListId = crlOcspRef.getOcspIds();
                if (null == ocspListId)
                {
                    String msg =
String.format("У цифровому підписі відсутні відповіді OCSP у посиланні на інформацію про статус сертифіката. Індекс посилання %d.", index);
                    DebugHelper.println(msg);
                    DebugHelper.println(methodName +
                        "Пов'язаний сертифікат: " + cert);
                    if (embeddedCertStatusUsage.required())
                    {
                        throw new CCX509InvalidSignatureFormatException(msg);
                    }
                    ++ index;
                    continue; // for ..itOrderedCertList
                }
                
                Collection<? extends OcspResponsesID> respIDList = ocspListId.getResponses();
                
                ArrayList<BasicOcspResponse> certOcspRespList =
                    new ArrayList<BasicOcspResponse>();
                
                // A reference may list several responses. Each is resolved on its own, and
                // unresolved ones are dropped when status is not required.
                for (OcspResponsesID ocspResponsesId: respIDList)
                {
                    BasicOcspResponse resp = 
                        findOcspResponse(allOcspRespList, ocspResponsesId);
                    
                    if (null == resp)
                    {
                        String msg =
"В ЕЦП не знайдено відповідь OCSP, на яку є посилання: " +
ocspResponsesId.toString();
                        DebugHelper.println(msg);
                        if (embeddedCertStatusUsage.required())
                        {
                            throw new CCX509InvalidSignatureFormatException(msg);
                        }
                        // Переходимо до наступної відповіді в середині посилання.
                        continue; // for ocspResponsesId
                    }
                    
                    certOcspRespList.add(resp);
                    
                } // for ocspResponsesId
                
                // A certificate whose responses all failed to resolve gets no key at all rather
                // than an empty list.
                if (!certOcspRespList.isEmpty())
                {
                    certToRespMap.put(cert, certOcspRespList);
                }
                
                ++ index;
                
            } // while (itOrderedCertList.hasNext())
            
            return certToRespMap;
        }

    } // public class SignerInfo extends ASN1Encodable implements CCX509SignerInfo

} // class SignedDocumentImpl
