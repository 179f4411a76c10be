/*
 * Checks a certification path in four stages: digital signatures; basic constraints (the CA flag,
 * path length, and the issuer of a start certificate); critical extensions; and validity periods
 * against a date. The verify methods run these stages in that order on one CertificationPath. The
 * first three stages record success in flags on the path and return at once when their flag is
 * already set, so repeated calls on the same path skip them. The validity check runs on every
 * call. verifySignature goes first because it is the stage that rejects an empty path.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateExpiredException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CertificateNotYetValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.X509Extension;

public class CertificationPathVerifier {
  /**
   * Key media passed to each certificate's signature check.
   */
  private KeyMediaProvider keyMedia;
  /**
   * Limit on CA certificates used before any certificate sets its own pathLenConstraint;
   * Integer.MAX_VALUE means no limit.
   */
  private int defaultPathLenConstraint;
  /**
   * Critical extension OIDs accepted even when a certificate reports them as unsupported;
   * checkUnsupportedCriticalExtensions subtracts this set before deciding.
   */
  private static final HashSet<String> supportedCriticalExtensionOIDs = new HashSet<String>();

  static {
    supportedCriticalExtensionOIDs.add(X509Extension.authorityKeyIdentifier.getId());
    supportedCriticalExtensionOIDs.add(X509Extension.subjectKeyIdentifier.getId());
    supportedCriticalExtensionOIDs.add(X509Extension.keyUsage.getId());
    supportedCriticalExtensionOIDs.add(X509Extension.extendedKeyUsage.getId());
    supportedCriticalExtensionOIDs.add(X509Extension.subjectAlternativeName.getId());
    supportedCriticalExtensionOIDs.add(X509Extension.issuerAlternativeName.getId());
    supportedCriticalExtensionOIDs.add(X509Extension.basicConstraints.getId());
    supportedCriticalExtensionOIDs.add(X509Extension.cRLDistributionPoints.getId());
    supportedCriticalExtensionOIDs.add(X509Extension.freshestCRL.getId());
    supportedCriticalExtensionOIDs.add(X509Extension.certificatePolicies.getId());
    supportedCriticalExtensionOIDs.add(X509Extension.qCStatements.getId());
  }

  /**
   * Starts with no default path-length limit.
   */
  public CertificationPathVerifier(KeyMediaProvider keyMedia) {
    this.keyMedia = keyMedia;
    defaultPathLenConstraint = Integer.MAX_VALUE;
  }

  /**
   * Checks the certificate at index against the issuer that X509CertHelper finds for that position
   * in the path. Both an exception from the check and a false result become
   * CCX509CertificateNotValidException, and the former keeps its cause.
   */
  private void verifySignature(CertificationPath path, int index) throws CCX509CertificateNotValidException {
    List<?extends CCX509Certificate> certificates = path.getCertificates();
    CCX509Certificate subjectCert = certificates.get(index);
    CCX509Certificate issuerCert = X509CertHelper.getIssuerCert(path, index);
    boolean sigValid;
    try {
      sigValid = subjectCert.verifySignature(keyMedia, issuerCert);
    } catch (CCX509Exception e) {
      String msg = String.format("Помилка перевірки цифрового підпису сертифіката: %s\n%s", e.getLocalizedMessage(),
              X509CertHelper.getCertNamesAndSerialText(subjectCert));
      throw new CCX509CertificateNotValidException(subjectCert, msg, e);
    }
    if (!sigValid) {
      String msg = String.format("Недійсний цифровий підпис сертифіката.\n%s",
              X509CertHelper.getCertNamesAndSerialText(subjectCert));
      throw new CCX509CertificateNotValidException(subjectCert, msg);
    }
  }

  /**
   * Перевіряє цифрові підписи всіх сертифікатів у ланцюжку.
   * 
   * @param certPath Перевірюваний ланцюжок.
   * @throws IllegalArgumentException Якщо ланцюжок порожній.
   * @throws CCX509CertificateNotValidException При недійсному цифровому підписі.
   */
  public void verifySignature(CertificationPath certPath) throws IllegalArgumentException,
          CCX509CertificateNotValidException {
    // The flag is tested before the empty check, so a path already marked valid returns without
    // looking at its list.
    if (certPath.isSignaturesAreValid())
      return;

    List<?extends CCX509Certificate> certList = certPath.getCertificates();
    if (certList.isEmpty())
      throw new IllegalArgumentException("Пустий ланцюжок сертифікатів.");

    // Stops at the first bad signature by throwing, so the flag below is set only when every
    // certificate passed.
    for (int index = 0; index < certList.size(); index++) {
      verifySignature(certPath, index);
    }

    certPath.setSignaturesAreValid(true);
  }

  /**
   * Перевіряє розширення базових обмежень Basic constraints сертифікатів ланцюжка: ознаку ЗЦ і pathLenConstraint.
   * Для стартового сертифіката перевіряє повноваження його видавця видавати стартові сертифікати.
   * 
   * @param certPath Ланцюжок до перевірки.
   * @throws CCX509CertificateNotValidException При недотриманні обмежень basic constraints.
   */
  private void verifyBasicConstraints(CertificationPath certPath) throws CCX509CertificateNotValidException {
    // Returns early when an earlier call on this path already passed.
    if (certPath.getBasicConstraintsVerified())
      return;
    
    // A copy is reversed so the path's own order is left unchanged; the code then treats the last
    // element as the user certificate and checks from the far end toward it. The path must not be
    // empty here, and verify ensures this by calling verifySignature first.
    ArrayList<CCX509Certificate> certList = new ArrayList<CCX509Certificate>(certPath.getCertificates());
    Collections.reverse(certList);

    // pathElements is how many leading certificates must pass the CA checks: a non-CA user
    // certificate is left out, and for a start certificate one more is dropped. Example: three
    // certificates ending in a non-CA start certificate give 3 - 1 - 1 = 1, so only the first is
    // checked in the loop, and the start certificate's issuer is checked separately below.
    int pathElements = certList.size();
    CCX509Certificate userCert = certList.get(certList.size() - 1);
    if (!userCert.isCA())
      pathElements--;
    boolean userCertIsStartCert = userCert.isTemporary();
    if (userCertIsStartCert)
      pathElements--;

    // Перевіряємо basic constraints для серифікатів лацюжка.
    int effectivePathLenConstraint = defaultPathLenConstraint;
    // Індекс сертифіката, що останній встановив обмеження.
    int certIndexThatSetConstraint = -1;
    // Поточна довжина ланцюжка від сертифіката, що останній встановив обмеження до поточного сертифіката.
    int currentPathLen = 0;
    // currentPathLen counts CA certificates since the one that set effectivePathLenConstraint.
    // Example: a first certificate with pathLenConstraint 2 sets the limit and leaves
    // currentPathLen at 1. Unlimited CAs below it reach the check with 1 and 2 and pass. A fourth
    // certificate arrives with 3 > 2 and is rejected.
    for (int i = 0; i < pathElements; i++) {
      CCX509Certificate cert = certList.get(i);
      // Перевіряємо pathLenConstraint
      if (currentPathLen > effectivePathLenConstraint) {
        // Names the certificate that set the limit, or "---" when none has set one.
        String infoCertThatSetConstraint;
        if (certIndexThatSetConstraint >= 0) {
          CCX509Certificate certThatSetConstraint = certList.get(certIndexThatSetConstraint);
          infoCertThatSetConstraint = X509CertHelper.getCertNamesAndSerialText(certThatSetConstraint);
        } else {
          infoCertThatSetConstraint = "---";
        }
        String msg = String.format("Довжина ланцюжка сертифікатів перевищує діюче обмеження.\n"
                + "Сертифікат, який порушує обмеження: %s\n\n"
                + "Сертифікат, що встановив обмеження: %s\n"
                + "Діюче обмеження: %d\n",
                X509CertHelper.getCertNamesAndSerialText(cert), infoCertThatSetConstraint,
                effectivePathLenConstraint);
        throw new CCX509CertificateNotValidException(cert, msg);
      }
      int pathLenConstraint = cert.getBasicConstraints();
      // Every certificate counted in pathElements must be a CA with a non-negative
      // basic-constraints value, even the user certificate when it is a CA.
      if (!(cert.isCA()) || (pathLenConstraint < 0)) {
        String msg = String.format(
                "Сертифікат повинен бути сертифікатом ЗЦ.\n%s", X509CertHelper.getCertNamesAndSerialText(cert));
        throw new CCX509CertificateNotValidException(cert, msg);
      }
      // Integer.MAX_VALUE is taken as no limit of its own, so the running limit and count carry on
      // unchanged.
      if (pathLenConstraint != Integer.MAX_VALUE) {
        if (certIndexThatSetConstraint != -1) {
          int distance = currentPathLen;
          // A new limit may only tighten the old one once the distance already used is counted.
          // Example: under a limit of 2 set one step up (distance 1), a value of 1 gives 1 + 1 = 2
          // and is accepted, while 2 gives 3 > 2 and is rejected.
          if (pathLenConstraint + distance > effectivePathLenConstraint) {
            String msg = String.format("Сертифікат встановлює обмеження довжини ланцюжка сертифікатів, "
                    + "яке перевищує значення задане попереднім сертифікатом.\n%s",
                    X509CertHelper.getCertNamesAndSerialText(cert));
            throw new CCX509CertificateNotValidException(cert, msg);
          }
        }
        // An accepted limit replaces the old one, and counting restarts from this certificate.
        effectivePathLenConstraint = pathLenConstraint;
        certIndexThatSetConstraint = i;
        currentPathLen = 0;
      }

      // A certificate with the extended key usage for issuing start certificates does not add to
      // the path length, so it uses none of the limit.
      if (!cert.checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId())) {
        currentPathLen++;
      }
    } // for по сертифікатах

    // Для стартового сертифікату перевіряти довжину шляху не потрібно. Потрібно лише перевірити що можливо
    // встановити довіру до лацюжка, тобто що попередній сертифікат видавав стартові сертифікати.
    if (userCertIsStartCert) {
      // In the reversed order the second-to-last element is the start certificate's issuer; a path
      // holding only the start certificate has none and is rejected.
      int index = certList.size() - 2;
      if (index < 0) {
        String msg = "Неповний ланцюжок сертифікатів для стартового сертифіката.";
        throw new CCX509CertificateNotValidException(certList.get(certList.size() - 1), msg);
      }
      CCX509Certificate startCertIssuer = certList.get(index);
      if (!startCertIssuer.checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId())) {
        String msg = String.format("У сертифіката відсутні повноваження видання стартових сертифікатів.\n%s",
                X509CertHelper.getCertNamesAndSerialText(startCertIssuer));
        throw new CCX509CertificateNotValidException(startCertIssuer, msg);
      }
    }

    // Set only after all the checks above pass.
    certPath.setBasicConstraintsVerified(true);
  }

  /**
   * Walks from the user certificate up the path. At each step the subject's own period must be
   * non-empty, its start must fall within the issuer's period, and checkDate must fall within the
   * subject's period. The issuer then becomes the next subject. Unlike the other stages, this
   * check has no flag on the path and runs on every call.
   */
  public void checkValidity(CertificationPath certPath, Date checkDate)
          throws CCX509CertificateNotYetValidException, CCX509CertificateExpiredException {
    CCX509Certificate endUserCert = certPath.getUserCert();

    // Термін дії поточного сертифіката; на кожному кроці поточним стає сертифікат видавця.
    CCX509Certificate subjectCert = endUserCert;
    Date notBefore = subjectCert.getNotBefore();
    Date notAfter = subjectCert.getNotAfter();

    // Comparisons use epoch milliseconds and both bounds are inclusive. Example: a subject valid
    // from 100 to 900 passes for checkDate 900 and fails as expired for 901.
    long checkTime = checkDate.getTime();

    List<?extends CCX509Certificate> certList = certPath.getCertificates();
    for (int index = 0; index < certList.size(); index++) {
      CCX509Certificate issuerCert = X509CertHelper.getIssuerCert(certPath, index);
      Date issuerNotBefore = issuerCert.getNotBefore();
      Date issuerNotAfter = issuerCert.getNotAfter();
      // Переводим календарные датьі в милисекунды для корректного сравнения.
      long issuerNotBeforeTime = issuerNotBefore.getTime();
      long issuerNotAfterTime = issuerNotAfter.getTime();
      long subjectNotBeforeTime = notBefore.getTime();
      long subjectNotAfterTime = notAfter.getTime();

      // A period whose start is not before its end is rejected outright and reported as not yet
      // valid.
      if (subjectNotBeforeTime >= subjectNotAfterTime) {
        String msg = String.format("Неприпустимий термін дії сертифіката.\n %s\n"
                + "Термін дії: з %s по %s\n",
                X509CertHelper.getCertNamesAndSerialText(subjectCert),
                X509CertHelper.getCertDateText(notBefore), X509CertHelper.getCertDateText(notAfter));
        throw new CCX509CertificateNotYetValidException(subjectCert, msg);
      }
      // Only the subject's start is compared with the issuer's period, so its end may run past the
      // issuer's end; this failure is reported as expired.
      if ((subjectNotBeforeTime < issuerNotBeforeTime) || (subjectNotBeforeTime > issuerNotAfterTime)) {
        String msg = String.format("Час початку дії сертифікату знаходиться поза межами терміну дії сертифіката "
                + "засвідчувального центру.\n %s\n"
                + "Термін дії: з %s по %s\n"
                + "Термін дії сертифіката ЗЦ: з %s по %s.",
                X509CertHelper.getCertNamesAndSerialText(subjectCert),
                X509CertHelper.getCertDateText(notBefore), X509CertHelper.getCertDateText(notAfter),
                X509CertHelper.getCertDateText(issuerNotBefore), X509CertHelper.getCertDateText(issuerNotAfter));
        throw new CCX509CertificateExpiredException(subjectCert, msg);
      }
      if (checkTime < subjectNotBeforeTime) {
        String msg = String.format("Сертифікат ще не був дійсний на дату: %s\n %s\n"
                + "Термін дії: з %s по %s\n",
                X509CertHelper.getCertDateText(checkDate),
                X509CertHelper.getCertNamesAndSerialText(subjectCert),
                X509CertHelper.getCertDateText(notBefore), X509CertHelper.getCertDateText(notAfter));
        throw new CCX509CertificateNotYetValidException(subjectCert, msg);
      }
      if (checkTime > subjectNotAfterTime) {
        String msg = String.format("Сертифікат вже не дійсний на дату %s.\n %s\n"
                + "Термін дії: з %s по %s\n",
                X509CertHelper.getCertDateText(checkDate),
                X509CertHelper.getCertNamesAndSerialText(subjectCert),
                X509CertHelper.getCertDateText(notBefore), X509CertHelper.getCertDateText(notAfter));
        throw new CCX509CertificateExpiredException(subjectCert, msg);
      }

      // The issuer's dates are carried forward so the next step checks it against its own issuer.
      subjectCert = issuerCert;
      notBefore = issuerNotBefore;
      notAfter = issuerNotAfter;
    } // for по сертифікатах.

    // Ще перевіряємо термін дії кінцевого сертифіката.
    try {
      // The user certificate is also passed to its own checkValidity, and the JDK date exceptions
      // are rewrapped as the CCX509 types with the same message.
      endUserCert.checkValidity(checkDate);
    } catch (CertificateNotYetValidException e) {
      throw new CCX509CertificateNotYetValidException(endUserCert, e.getLocalizedMessage());
    } catch (CertificateExpiredException e) {
      throw new CCX509CertificateExpiredException(endUserCert, e.getLocalizedMessage());
    }
  }

  private void checkUnsupportedCriticalExtensions(CertificationPath certPath)
          throws CCX509CertificateNotValidException {
    // Skipped when an earlier call on this path already passed.
    if (certPath.getHasNoUnsupportedCriticalExtensions())
      return;

    List<?extends CCX509Certificate> certList = certPath.getCertificates();
    for (int index = 0; index < certList.size(); index++) {
      CCX509Certificate cert = certList.get(index);
      if (cert.hasUnsupportedCriticalExtension()) {
        // Subtracting the supported set leaves only OIDs this verifier does not accept, and the
        // certificate passes if nothing remains. Example: a set holding keyUsage and one other OID
        // reduces to that other OID, which is then reported.
        Set<String> unsupportedCriticalExtensionOIDs = cert.getUnsupportedCriticalExtensionOIDs();
        unsupportedCriticalExtensionOIDs.removeAll(supportedCriticalExtensionOIDs);
        if (!unsupportedCriticalExtensionOIDs.isEmpty()) {
          // Joins the remaining OIDs with ", " for the message, in the set's iteration order.
          StringBuilder sb = new StringBuilder();
          boolean prependDelimiter = false;
          for (String oid : unsupportedCriticalExtensionOIDs) {
            if (prependDelimiter)
              sb.append(", ");
            sb.append(oid);
            prependDelimiter = true;
          }
          String msg = String.format("Сертифікат не може бути використаний, тому що він містить непідтримувані "
                  + "критичні розширення:\n%s.\n"
                  + "Сертифікат:\n%s.",
                  sb.toString(),
                  X509CertHelper.getCertNamesAndSerialText(cert));
          throw new CCX509CertificateNotValidException(cert, msg);
        }
      }
    }

    certPath.setHasNoUnsupportedCriticalExtensions(true);
  }

  /**
   * Runs signatures, basic constraints, critical extensions, then validity at date; the first
   * failure throws and the later stages do not run.
   */
  public void verify(CertificationPath certPath, Date date) throws IllegalArgumentException,
          CCX509CertificateNotValidException {
    verifySignature(certPath);
    verifyBasicConstraints(certPath);
    checkUnsupportedCriticalExtensions(certPath);
    checkValidity(certPath, date);
  }

  /**
   * Same stages as the dated variant, without the validity-period check.
   */
  public void verify(CertificationPath certPath) throws IllegalArgumentException, CCX509CertificateNotValidException {
    verifySignature(certPath);
    verifyBasicConstraints(certPath);
    checkUnsupportedCriticalExtensions(certPath);
  }
}
