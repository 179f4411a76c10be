package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.CCX509CertificateExpiredException;
import com.lorrivel.ccx509.CCX509CertificateNotValidException;
import com.lorrivel.ccx509.CCX509CertificateNotYetValidException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.certs.TrustedAnchorMgr;
import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.utils.X509CertHelper;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;

/**
 * Перевіряє ланцюг сертифікатів
 */
public class CertificationPathVerifier
  {
  
  /**
   * Посилання на постачальника носіїв ключів
   */
  private KeyMediaProvider keyMedia;
  
  /**
   * Стандартне значення для обмеження на довжину ланцюга сертифікатів
   */
  private int defaultPathLenConstraint;
  
  
  /**
   * Посилання на менеджер довірчих центрів сертифікації
   */
  private final TrustedAnchorMgr trustedAnchorMgr;
  
  
  public CertificationPathVerifier(KeyMediaProvider keyMedia, TrustedAnchorMgr trustedAnchorMgr)
    {
    this.keyMedia = keyMedia;
    // Only the anchor manager is required; keyMedia is stored as given and passed to each
    // signature check.
    this.trustedAnchorMgr = Objects.requireNonNull(trustedAnchorMgr, "trustedAnchorMgr cannot be null.");
    this.defaultPathLenConstraint = Integer.MAX_VALUE;
    }
  
  
  /**
   * Перевіряє цифровий підпис сертифіката із заданою позицією в заданому ланцюгу сертифікатів
   * 
   * @param path
   * @param index
   * @throws CCX509CertificateNotValidException 
   */
  private void verifySignature(CertificationPath path, int index) 
    throws CCX509CertificateNotValidException
    {
    // Знаходимо сертифікат для перевірки підпису
    final List<? extends CCX509Certificate> certificates = path.getCertificates();
    final CCX509Certificate subjectCert = certificates.get(index);
    
    // Шукаємо сертифікат видавця всередині ланцюга сертифікатів
    CCX509Certificate issuerCert = X509CertHelper.getIssuerCert(path, index);
    
    // Якщо сертифікат видавця не був знайдений всередині ланцюжка 
    // шукаємо його в менеджері довірчих центрів сертифікації
    if (null == issuerCert)
      {
      // The issuer key identifier is the only lookup key in the anchor manager. Every certificate,
      // including the top of the path, must have its issuer either in the path or among the
      // anchors.
      KeyIdentifier issuerKeyId = subjectCert.getIssuerKeyId();
      issuerCert = trustedAnchorMgr.getTrustedAnchor(issuerKeyId);
      
      // Якщо сертифіката видавця не знайдено викидаємо виключну ситуацію
      if (null == issuerCert)
        {
        String msg = String.format("Неможливо перевірити цифровий підпис вказаного сертифіката, тому що не знайден сертифікат його видавця: %s", X509CertHelper.getCertNamesAndSerialText(subjectCert));
        throw new CCX509CertificateNotValidException(subjectCert, msg);
        }
      }
    
    // Здійснюємо перевірку підпису
    boolean sigValid;
    try 
      {
      // Errors raised while verifying are wrapped, so callers see only
      // CCX509CertificateNotValidException, whether the signature is wrong or could not be
      // checked.
      sigValid = subjectCert.verifySignature(keyMedia, issuerCert);
      } 
    catch (CCX509Exception e)
      {
      String msg = String.format("Помилка перевірки цифрового підпису сертифіката: %s\n%s", e.getLocalizedMessage(), X509CertHelper.getCertNamesAndSerialText(subjectCert));
      throw new CCX509CertificateNotValidException(subjectCert, msg, e);
      }
    
    // Якщо підпис недійсний викидаємо виключну ситуацію
    if (!sigValid)
      {
      String msg = String.format("Недійсний цифровий підпис сертифіката.\n%s", X509CertHelper.getCertNamesAndSerialText(subjectCert));
      throw new CCX509CertificateNotValidException(subjectCert, msg);
      }
    
    }
  
  /**
   * Перевіряє цифрові підписи для заданого ланцюга сертифікатів
   * 
   * @param certPath
   * @throws IllegalArgumentException
   * @throws CCX509CertificateNotValidException 
   */
  public void verifySignature(final CertificationPath certPath) 
    throws IllegalArgumentException, CCX509CertificateNotValidException
    {
    // Якщо цифрові підписи вже перевірено - вийти
    if (certPath.isSignaturesAreValid())
      {
      // The flag is set only after every signature has passed, so a failed path is checked again
      // on the next call. A path already marked is not rechecked, even by a verifier with other
      // key media or another anchor manager.
      return;
      }
    
    // Знаходимо список сертифікатів
    final List<? extends CCX509Certificate> certList = certPath.getCertificates();
    
    // Якщо ланцюг сертифікатів порожній
    if (certList.isEmpty())
      {
      throw new IllegalArgumentException("Пустий ланцюжок сертифікатів.");
      }
    
    // Проходимо по всіх сертифікатах ланцюга сертифікатів
    for (int index = 0; index < certList.size(); index++)
      {
      verifySignature(certPath, index);
      }
    
    // Встановить результат перевірки цифрових підписів
    certPath.setSignaturesAreValid(true);
    }
  
  /**
   * Перевіряє базові обмеження сертифікатів, включених до ланцюга, та права видавання
   * стартових сертифікатів
   * 
   * @param certPath
   * @throws CCX509CertificateNotValidException 
   */
  private void verifyBasicConstraints(final CertificationPath certPath) 
    throws CCX509CertificateNotValidException
    {
    // Якщо обмеження на ланцюг сертифікатів вже перевірено - вийти
    if (certPath.getBasicConstraintsVerified())
      {
      return;
      }
    
    // Створюємо копію списку сертифікатів і реверсуємо її елементи
    final ArrayList<CCX509Certificate> certList = new ArrayList<>(certPath.getCertificates());
    // Reversing a copy leaves the path's own list untouched and puts the root at index 0 and the
    // end certificate last, which every index below relies on.
    Collections.reverse(certList);
    
    
    
    // Кількість сертифікатів ЦСК в послідовності
    int cAcertCount = certList.size() - 1;
    
    // Кінцевий сертифікат
    CCX509Certificate userCert = certList.get(certList.size() -1);
    boolean userCertIsStartCert = userCert.isTemporary();

    // Integer.MAX_VALUE means no limit until a CA certificate sets one, so the counter cannot
    // exceed it before then.
    int effectivePathLenConstraint = defaultPathLenConstraint;
    int certIndexThatSetConstraint = -1;
    int currentPathLen = 0;
    
    // Рухаємось від кореневого сертифікату до сертифікату кінцевого користувача,
    // перевіряємо ланцюг сертифікатів 
    for (int index = 0; index < cAcertCount; index++)
      {
      CCX509Certificate cert = certList.get(index);
      
      // The length check runs before this certificate's own constraint is read, so a limit counts
      // the CA certificates below the one that set it. A constraint of 1 set at index 0 puts the
      // counter at 1 at index 1, which passes, and at 2 at index 2, which fails. A constraint of 0
      // admits no further CA certificate, only the end certificate, which the loop never visits.
      if (currentPathLen > effectivePathLenConstraint)
        {
        String infoCertThatSetConstraint;
        if (certIndexThatSetConstraint >= 0)
          {
          CCX509Certificate certThatSetConstraint = certList.get(certIndexThatSetConstraint);
          infoCertThatSetConstraint = X509CertHelper.getCertNamesAndSerialText(certThatSetConstraint);
          }
        else
          {
          infoCertThatSetConstraint = "---";
          }
        
        String msg = String.format("Довжина ланцюжка сертифікатів перевищує діюче обмеження.\nСертифікат, який порушує обмеження: %s\n\nСертифікат, що встановив обмеження: %s\nДіюче обмеження: %d\n",
            X509CertHelper.getCertNamesAndSerialText(cert),
            infoCertThatSetConstraint,
            effectivePathLenConstraint
            );
        throw new CCX509CertificateNotValidException(cert, msg);
        }
      
      if (cert.isCA())
        {
        int pathLenConstraint = cert.getBasicConstraints();
        // A negative value is treated as not a CA and Integer.MAX_VALUE as no limit, so only other
        // values replace the effective constraint.
        if (pathLenConstraint < 0)
          {
          String msg = String.format("Сертифікат повинен бути сертифікатом ЗЦ.\n%s",
              X509CertHelper.getCertNamesAndSerialText(cert));
          throw new CCX509CertificateNotValidException(cert, msg);
          }
        
        if (pathLenConstraint != Integer.MAX_VALUE)
          {
          if (certIndexThatSetConstraint != -1)
            {
            int distance = currentPathLen;
            
            if (pathLenConstraint + distance > effectivePathLenConstraint)
              {
              String msg = String.format("Сертифікат встановлює обмеження довжини ланцюжка сертифікатів, яке перевищує значення задане попереднім сертифікатом.\n%s",
                  X509CertHelper.getCertNamesAndSerialText(cert));
              throw new CCX509CertificateNotValidException(cert, msg);
              }
            }
          
          // The new limit replaces the previous one and the counter restarts from this
          // certificate.
          effectivePathLenConstraint = pathLenConstraint;
          certIndexThatSetConstraint = index;
          currentPathLen = 0;
          }
        
        }
      
      // Сертифікат, що не є сертифікатом ЦСК, допускається лише на останній позиції
      // перед кінцевим сертифікатом і лише з правом видавання стартових сертифікатів
      else 
        {
        // The only allowed position is the direct issuer of the end certificate; a non-CA
        // certificate higher up is rejected even when it carries the extension.
        if (index != cAcertCount - 1 || 
            !cert.checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId()))
          {
          String msg = String.format("Сертифікат має бути сертифікатом ЗЦ або мати права видавання стартових сертифікатів: %s", X509CertHelper.getCertNamesAndSerialText(cert));
          throw new CCX509CertificateNotValidException(cert, msg);
          }
        }
      
      // Сертифікат з розширенням id_kp_issuerStartCertificates
      // не враховується в довжині ланцюга сертифікатів
      if (!cert.checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId()))
        currentPathLen++;
      }
    
    // Якщо сертифікат кінцевого користувача (останнього, що в ланцюжку) стартовий,
    // перевіряємо чи його видавець має розширення id_kp_issuerStartCertificates
    if (userCertIsStartCert)
      {
      // The direct issuer must be inside the path. A start certificate whose issuer is found only
      // among the trusted anchors is rejected here, and so is a one-certificate path.
      int index = certList.size() - 2;
      
      if (index < 0)
        {
        String msg = "Неповний ланцюжок сертифікатів для стартового сертифіката.";
        throw new CCX509CertificateNotValidException(certList.get(certList.size()-1), msg);
        }
      
      CCX509Certificate startCertIssuer = certList.get(index);
      if (!startCertIssuer.checkExtendedKeyUsage(DSTUObjectIdentifiers.id_kp_issuerStartCertificates.getId()))
        {
        String msg = String.format("У сертифіката відсутні повноваження видання стартових сертифікатів.\n%s",
            X509CertHelper.getCertNamesAndSerialText(startCertIssuer));
        throw new CCX509CertificateNotValidException(startCertIssuer, msg);
        }
      }
    
    
    certPath.setBasicConstraintsVerified(true);
    }
  
  /**
   * Перевіряє чи всі сертифікати в ланцюгу сертифката є дійсними на задану дату
   * 
   * @param certPath
   * @param checkDate
   * @throws CCX509CertificateNotValidException
   */
  public void checkValidity(final CertificationPath certPath, final Date checkDate)
      throws CCX509CertificateNotValidException 
    {
    
    CCX509Certificate endUserCert = certPath.getUserCert();
    // Dates are carried over from the issuer found in the previous pass instead of being read at
    // index, so each pass checks the certificate the previous pass found as issuer. The last
    // issuer found has its dates compared only as an issuer and is never checked against
    // checkDate.
    CCX509Certificate subjectCert = endUserCert;
    Date notBefore = subjectCert.getNotBefore();
    Date notAfter = subjectCert.getNotAfter();
    
    final long checkTime = checkDate.getTime();
    
    // Знаходимо список сертифікатів
    final List<? extends CCX509Certificate> certList = certPath.getCertificates();
    
    for (int index = 0; index < certList.size(); index++)
      {
      CCX509Certificate issuerCert = X509CertHelper.getIssuerCert(certPath, index);
      
      if (null == issuerCert)
        {
        KeyIdentifier issuerKeyId = subjectCert.getIssuerKeyId();
        issuerCert = trustedAnchorMgr.getTrustedAnchor(issuerKeyId);
        
        if (null == issuerCert)
          {
          // Формуємо повідомлення
          String msg = String.format("Неможливо перевірити дійсність вказаного сертифіката тому що не знайден сертифікат його відавця: %s", X509CertHelper.getCertNamesSerialAndKeyIdText(subjectCert));
          // Викидаємо виключення
          throw new CCX509CertificateNotValidException(subjectCert, msg);
          }
        }
      
      Date issuerNotBefore = issuerCert.getNotBefore();
      Date issuerNotAfter = issuerCert.getNotAfter();
      
      long issuerNotBeforeTime = issuerNotBefore.getTime();
      long issuerNotAfterTime = issuerNotAfter.getTime();
      
      long subjectNotBeforeTime = notBefore.getTime();
      long subjectNotAfterTime = notAfter.getTime();
      
      // Початок терміну дії має передувати його закінченню
      if (subjectNotBeforeTime >= subjectNotAfterTime)
        {
        String msg = String.format("Неприпустимий термін дії сертифіката.\n %s\nТермін дії: з %s по %s\n",
          X509CertHelper.getCertNamesAndSerialText(subjectCert),
          X509CertHelper.getCertDateText(notBefore),
          X509CertHelper.getCertDateText(notAfter)
          );
        throw new CCX509CertificateNotYetValidException(subjectCert, msg);
        }
      
      // Час початку дії сертифікату не повинен знаходитись поза межами терміну
      // дії сертифіката засвідчувального центру
      if (subjectNotBeforeTime < issuerNotBeforeTime || subjectNotBeforeTime > issuerNotAfterTime)
        {
        String msg = String.format("Час початку дії сертифікату знаходиться поза межами терміну дії сертифіката засвідчувального центру.\n %s\n"
            + "Термін дії: з %s по %s\nТермін дії сертифіката ЗЦ: з %s по %s.",
          X509CertHelper.getCertNamesAndSerialText(subjectCert),
          X509CertHelper.getCertDateText(notBefore),
          X509CertHelper.getCertDateText(notAfter),
          X509CertHelper.getCertDateText(issuerNotBefore),
          X509CertHelper.getCertDateText(issuerNotAfter)
          );
        throw new CCX509CertificateExpiredException(subjectCert, msg);
        }
      
      // Перевіряємо чи сертифікат дійсний на задану дату
      if (checkTime < subjectNotBeforeTime)
        {
        String msg = String.format("Сертифікат ще не був дійсний на дату: %s\n %s\nТермін дії: з %s по %s\n",
          X509CertHelper.getCertDateText(checkDate),
          X509CertHelper.getCertNamesAndSerialText(subjectCert),
          X509CertHelper.getCertDateText(notBefore),
          X509CertHelper.getCertDateText(notAfter)
          );
        throw new CCX509CertificateNotYetValidException(subjectCert, msg);
        }
      if (checkTime > subjectNotAfterTime)
        {
        String msg = String.format("Сертифікат вже не дійсний на дату %s.\n %s\nТермін дії: з %s по %s\n",
          X509CertHelper.getCertDateText(checkDate),
          X509CertHelper.getCertNamesAndSerialText(subjectCert),
          X509CertHelper.getCertDateText(notBefore),
          X509CertHelper.getCertDateText(notAfter)
          );
        throw new CCX509CertificateExpiredException(subjectCert, msg);
        }
      
      subjectCert = issuerCert;
      notBefore = issuerNotBefore;
      notAfter = issuerNotAfter;
      }
    
    // The end certificate is checked again through its own method, and its java.security.cert
    // exceptions are translated into the library's exception types.
    try
      {
      // Перевіряємо кінцевий сертифікат
      endUserCert.checkValidity(checkDate);
      }
    catch (CertificateNotYetValidException e)
      {
      throw new CCX509CertificateNotYetValidException(endUserCert, e.getLocalizedMessage());
      }
    catch (CertificateExpiredException e)
      {
      throw new CCX509CertificateExpiredException(endUserCert, e.getLocalizedMessage());
      }
    }
  
  /**
   * Перевіряє, чи містить сертифікат непідтримувані критичні розширення,
   * і викидає виключну ситуацію з їх переліком, якщо такі є
   * 
   * @param cert
   * @throws CCX509CertificateNotValidException 
   */
  public static void checkUnsupportedCriticalExtensions(CCX509Certificate cert)
      throws CCX509CertificateNotValidException
    {
    
    // Перевіряємо на наявність непідтримуваних критичних розширень
    if (cert.hasUnsupportedCriticalExtension())
      {
      // Знаходимо множину ідентифікаторів непідтримуваних критичних розширень
      Set<String> unsupportedCriticalExtensionOIDs = cert.getUnsupportedCriticalExtensionOIDs();
      
      // Формуємо перелік ідентифікаторів через кому
      if (!unsupportedCriticalExtensionOIDs.isEmpty())
        {
        // This is reached only with a non-empty set; a certificate whose flag is set but whose set
        // is empty passes. The delimiter goes before every identifier but the first, giving "a, b,
        // c".
        StringBuilder sb = new StringBuilder();
        boolean prependDelimiter = false;
        for (String oid : unsupportedCriticalExtensionOIDs)
          {
          if (prependDelimiter)
            sb.append(", ");
          sb.append(oid);
          prependDelimiter = true;
          }
        
        String msg = String.format("Сертифікат не може бути використаний, тому що він містить непідтримувані критичні розширення:\n%s.\n"
            + "Сертифікат:\n%s.",
            sb.toString(),
            X509CertHelper.getCertNamesSerialAndKeyIdText(cert)
            );
        throw new CCX509CertificateNotValidException(cert, msg);
        }
      } 
    }
  
  
  /**
   * Перевіряємо наявність непідтримуваних розширень в сертифікатах ланцюжка 
   * сертифікатів
   * 
   * @param certPath
   * @throws CCX509CertificateNotValidException
   */
  public static void checkUnsupportedCriticalExtensions(CertificationPath certPath) 
    throws CCX509CertificateNotValidException
    {
    // Якщо відомо, що подібні розширення відсутні у сертифікатах ланцюга сертифкатів - вийти
    if (certPath.getHasNoUnsupportedCriticalExtensions())
      {
      return;
      }
    
    // Знаходимо список сертифікатів
    final List<? extends CCX509Certificate> certList = certPath.getCertificates();
    
    for (int index = 0; index < certList.size(); index++)
      {
      CCX509Certificate cert = certList.get(index);
      checkUnsupportedCriticalExtensions(cert);
      }
    
    // The flag is set only after every certificate has passed, so a path that failed is checked
    // again on the next call.
    certPath.setHasNoUnsupportedCriticalExtensions(true);
    }
  
  /**
   * Перевіряємо цифрові підписи сертифікатів, базові обмеження сертифікатів,
   * непідтримувані критичні розширення всередині сертифікатів ланцюга 
   * сертифікатів та дійсність сертифікатів на задану дату
   * 
   * @param certPath
   * @param date
   * @throws IllegalArgumentException
   * @throws CCX509CertificateNotValidException
   */
  public void verify(CertificationPath certPath, Date date) 
    throws IllegalArgumentException, CCX509CertificateNotValidException
    {
    // Signatures go first, because verifySignature rejects an empty path with
    // IllegalArgumentException before verifyBasicConstraints would read index -1. The first three
    // steps are skipped once the path carries their flag; the validity check depends on the date
    // and always runs.
    verifySignature(certPath);
    verifyBasicConstraints(certPath);
    checkUnsupportedCriticalExtensions(certPath);
    checkValidity(certPath, date);
    }
  
  /**
   * Перевіряємо цифрові підписи сертифікатів, базові обмеження сертифікатів
   * та непідтримувані критичні розширення всередині сертифікатів ланцюга 
   * сертифікатів
   * 
   * @param certPath
   * @throws IllegalArgumentException
   * @throws CCX509CertificateNotValidException
   */
  public void verify(CertificationPath certPath) 
    throws IllegalArgumentException, CCX509CertificateNotValidException
    {
    // This overload never checks validity dates.
    verifySignature(certPath);
    verifyBasicConstraints(certPath);
    checkUnsupportedCriticalExtensions(certPath);
    }

  }
