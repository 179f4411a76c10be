/*
 * Produces CAdES signatures through the CCX509 library using the current user's key container and
 * certificate. createCades makes one signature at a time, while signBatchFormData signs a series
 * of form entries on one shared context that stays open until finalizeBatchSign closes it.
 * getSignatureCreateOptions must run before a context is opened, because it fills the shared
 * options Properties that the context constructor reads: the OCSP address, CA configurations, the
 * issuer certificate chain and, for signature type 2, a TSA address. Issuer certificates come from
 * semicolon-separated URLs and a local directory. CA configurations pair each CA certificate's
 * common name with an OCSP address from a downloaded JSON list. After the first build, the issuer
 * certificates, the CA configurations and the JSON-derived name map are cached in fields,
 * including the empty results left by failures.
 */
package com.jalrero.cloud.barscryptor.client.crypto.util;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509NoActiveKeyException;
import com.lorrivel.ccx509.CertificateAuthorityConfig;
import com.lorrivel.ccx509.CertificateListType;
import com.lorrivel.ccx509.IITOcspCertificateSourceProperties;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.MessageDigestFunction;
import com.lorrivel.ccx509.SignatureCreateOptions;
import com.lorrivel.ccx509.SignedDocument;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.pkix.CertificateListFactory;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalrero.cloud.barscryptor.client.config.properties.CertificatesProperties;
import com.jalrero.cloud.barscryptor.client.crypto.domain.CertificateAuthorityDetails;
import com.jalrero.cloud.barscryptor.client.domain.CurrentUser;
import com.jalrero.cloud.barscryptor.client.domain.SignDataInfo;
import com.jalrero.cloud.barscryptor.client.dto.enums.OperationStatus;
import com.jalrero.cloud.barscryptor.client.dto.enums.SignType;
import com.jalrero.cloud.barscryptor.client.dto.form.FormData;
import com.jalrero.cloud.barscryptor.client.service.LocalizationService;
import com.jalrero.cloud.barscryptor.client.utils.ByteUtils;
import com.jalrero.cloud.barscryptor.client.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.Charsets;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;

import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

@Slf4j
@Service
public class SignatureContainerService {

  private CertificatesProperties certificatesProperties;

  private final LocalizationService localizationService;
  /**
   * Handed to every new CCX509Context. createProperties adds to it, and createCadesProperties
   * replaces it for type 2, so it holds whatever the latest getSignatureCreateOptions call put
   * there.
   */
  private Properties options;
  /**
   * Lazily built union of network and local issuer certificates. It is assigned only when null, so
   * once built it is not rebuilt.
   */
  private Collection<CCX509Certificate> issuerCertificates;
  private Collection<CertificateAuthorityConfig> certificateAuthorityConfigs;
  /**
   * Keys are common names as written in the downloaded JSON. They are looked up with surrounding
   * double quote characters added.
   */
  private Map<String, String> iitCaCommonNameToOcsp;
  /**
   * Each lock guards the build of the cache it is named after. Network and local issuer loading
   * share lockForIssuerCertificates.
   */
  private final Object lockForCertificateAuthorityConfigs = new Object();
  private final Object lockForIssuerCertificates = new Object();
  private final Object lockForIitCaCommonNameToOcsp = new Object();

  public SignatureContainerService(CertificatesProperties certificatesProperties, LocalizationService localizationService) {
    this.certificatesProperties = certificatesProperties;
    this.localizationService = localizationService;
  }

  /**
   * Context kept open across signBatchFormData calls. It is separate from the local context that
   * createCades opens and closes.
   */
  CCX509Context ccx509Context;

  /**
   * Ends a batch by closing the shared context and clearing the field, so the next batch call
   * opens a fresh one. Calling it with no batch open does nothing.
   */
  public void finalizeBatchSign() {
    if (null == ccx509Context)
      return;

    ccx509Context.close();
    ccx509Context = null;
  }

  public byte[] createCades(SignDataInfo signDataInfo)
      throws CCX509Exception, CertificateParsingException, IOException, CertificateEncodingException {

    // Must run before getCcx509Context, since it fills the options that the context constructor
    // reads.
    SignatureCreateOptions signatureCreateOptions = getSignatureCreateOptions(signDataInfo);
    CCX509Context ccx509Context = getCcx509Context();

    byte[] signedDocument;
    // For FILE_HASH the data is already a hash, so the document is created without content and
    // signed over a prebuilt DigestInfo. Otherwise the bytes are streamed in and embedded only
    // when the signature is attached.
    if (signDataInfo.getType() == SignType.FILE_HASH) {
      signedDocument = getSignedDocumentForFileHash(signDataInfo, signatureCreateOptions,
              ccx509Context.create_signed_document(null));
    } else {
      byte[] content = signDataInfo.isAttached() ? signDataInfo.getDataToSign() : null;
      signedDocument = getSignedDocument(signDataInfo, new ByteArrayInputStream(signDataInfo.getDataToSign()),
              signatureCreateOptions, ccx509Context.create_signed_document(content));
    }
    // Closes only this local context; the shared batch context is untouched.
    ccx509Context.close();
    return signedDocument;
  }

  // Up to five attempts with a 2 s pause between them
  @Retryable(maxAttempts = 5, value = { CCX509Exception.class, CCX509NoActiveKeyException.class },
      backoff = @Backoff(delay = 2000))
  public void signBatchFormData(SignDataInfo signDataInfo, FormData formData)
      throws CCX509Exception, CertificateEncodingException, CertificateParsingException, IOException {
    SignatureCreateOptions signatureCreateOptions = getSignatureCreateOptions(signDataInfo);
    // A context is opened only on the first call of a batch or after finalizeBatchSign. Later
    // calls and retry attempts reuse the open one.
    ccx509Context = ccx509Context == null ? getCcx509Context() : ccx509Context;

    byte[] content = signDataInfo.isAttached() ? formData.getDataToSign() : null;
    byte[] encodedSignedDoc = getSignedDocument(signDataInfo, new ByteArrayInputStream(formData.getDataToSign()),
        signatureCreateOptions, ccx509Context.create_signed_document(content));
    // The stored result is the encoded signature after ByteUtils.compress, not the raw encoding.
    formData.setSignedData(ByteUtils.compress(encodedSignedDoc));
    // An attached signature already carries the content, so the form's own copy is dropped.
    if (signDataInfo.isAttached()) {
      formData.setDataToSign(null);
    }
  }

  //Init context with private key from storage
  private CCX509Context getCcx509Context() throws CCX509Exception, CertificateEncodingException, CertificateParsingException {
    try {
      // Builds the context from the shared options and the user's key container, registers the
      // user's certificate, then selects the signing key matching that certificate. A wrong
      // container password surfaces in this block.
      CCX509Context context = new CCX509Context(options, CurrentUser.INSTANCE.get().getCcx509KeyContainerIO(), null);
      CCX509Certificate ccx509Certificate = CurrentUser.INSTANCE.get().getCertificate().getCcx509Certificate();
      byte[] byteCert = ccx509Certificate.getEncoded();
      context.addCertificate(new ByteArrayInputStream(byteCert));
      context.selectPrivateKey(KeyType.SIGNATURE, ccx509Certificate);
      return context;
    } catch (CCX509InvalidPasswordException e) {
      //Сброс пароля, необходимо ввести сновой код, так как пароль не верный
      CurrentUser.INSTANCE.get().setPassword(null);
      CurrentUser.INSTANCE.get().setPasswordLastSet(null);
      log.error(e.getMessage(), e);
      // After the stored password is cleared, the error is rethrown unchecked, so callers receive
      // a RuntimeException rather than a CCX509Exception.
      throw new RuntimeException(e.getMessage(), e);
    }
  }
  private byte[] getSignedDocument(SignDataInfo signDataInfo, InputStream inputStream,
      SignatureCreateOptions signatureCreateOptions, SignedDocument signedDocument)
      throws CCX509Exception, IOException {
    // sign reports failure by returning false. The resulting null makes handleSignature mark the
    // request as ERROR and throw.
    if (!signedDocument.sign(inputStream, signatureCreateOptions)) {
      signedDocument = null;
    }
    return handleSignature(signDataInfo, signedDocument);
  }

  private byte[] getSignedDocumentForFileHash(SignDataInfo signDataInfo,
      SignatureCreateOptions signatureCreateOptions, SignedDocument signedDocument)
      throws CCX509Exception, IOException {

    // The library calls this instead of hashing content itself. It ignores the bytes it receives
    // and returns the DER DigestInfo that pairs the gost34311hash identifier with the
    // caller-supplied hash in dataToSign.
    MessageDigestFunction hashDigestFunction = new MessageDigestFunction() {
      @Override
      public byte[] digest(byte[] hashAlgorithmBytes) {
        AlgorithmIdentifier algorithmId = new AlgorithmIdentifier(DSTUObjectIdentifiers.gost34311hash);
        DigestInfo digestInfo = new DigestInfo(algorithmId, signDataInfo.getDataToSign());
        return digestInfo.getDEREncoded();
      }
    };
    if (!signedDocument.sign(hashDigestFunction, signatureCreateOptions)) {
      signedDocument = null;
    }

    return handleSignature(signDataInfo, signedDocument);
  }

  private byte[] handleSignature(SignDataInfo signDataInfo, SignedDocument signedDocument)
      throws CCX509Exception {
    // Shared failure path for both signing routes. The status is set before throwing, so the
    // caller's SignDataInfo records the error.
    if (signedDocument == null) {
      signDataInfo.setStatus(OperationStatus.ERROR);
      throw new CCX509Exception("The signature was not created");
    }
    return signedDocument.get_encoded();
  }

  private SignatureCreateOptions getSignatureCreateOptions(SignDataInfo signDataInfo) throws CCX509Exception {
    SignatureCreateOptions signatureCreateOptions;
    // Only types 1 and 2 are accepted. Type 1 embeds only the signer certificate with no
    // timestamps, and type 2 adds content and signature timestamps according to the request flags.
    // Any other value marks ERROR and throws.
    switch (signDataInfo.getSignatureType()) {
      case 1:
        createProperties();
        signatureCreateOptions = new SignatureCreateOptions.Builder()
            .embedCertificates(SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT)
            .build();
        break;
      case 2:
        createCadesProperties();
        signatureCreateOptions = new SignatureCreateOptions.Builder()
            .enableContentTimestamp(signDataInfo.isContentTimeStamp())
            .enableSignatureTimestamp(signDataInfo.isSignatureTimeStamp())
            .embedCertificates(SignatureCreateOptions.EmbedOption.SIGNER_ONLY_CERT)
            .build();
        break;
      default:
        signDataInfo.setStatus(OperationStatus.ERROR);
        throw new CCX509Exception("A signature type is not correct");
    }
    return signatureCreateOptions;
  }

  private void createCadesProperties() {

    // Starts from fresh Properties and takes only the first URL of the TSA list; an empty list
    // makes get(0) throw.
    options = new Properties();
    options.put("TSA", certificatesProperties.getTsaListUrl().get(0));
    createProperties();
  }

  private void createProperties() {

    // Type 1 reuses any existing options object and overwrites only these three keys, so other
    // entries already in it remain.
    if (options == null) {
      options = new Properties();
    }

    options.put("OCSP", certificatesProperties.getOcspUrl());
    // getCertificateAuthorityConfigs itself calls getIssuerCertificates, so the issuer cache is
    // filled here and the next line reads it.
    options.put("CertificateAuthorities", getCertificateAuthorityConfigs());
    options.put("caCertificateChain", getIssuerCertificates());
  }

  private Collection<? extends CCX509Certificate> getIssuerCertificates() {

    // Network sources are added first, then the local directory. The set drops certificates that
    // compare equal across the two.
    if (issuerCertificates == null) {
      Set<CCX509Certificate> issuerCertificateSet = new HashSet<>();
      // Get network certificates
      issuerCertificateSet.addAll(loadIssuersCertificatesFromNetwork());
      // Get local certificates
      issuerCertificateSet.addAll(loadIssuersCertificatesFromLocal());
      issuerCertificates = Collections.unmodifiableCollection(issuerCertificateSet);
    }
    return issuerCertificates;
  }

  private Collection<? extends CCX509Certificate> loadIssuersCertificatesFromNetwork() {
    synchronized (lockForIssuerCertificates) {
      // Sources are separated by semicolons, so a value holding two URLs joined by ";" yields two
      // sources. Each response is parsed as a certificate list of unknown format.
      String[] issuerCertificateSources = certificatesProperties.getCaCertificatesUrl().split(";");
      Set<CCX509Certificate> issuerCertificateSet = new HashSet<>();

      for (String source : issuerCertificateSources) {
        try {
          URL url = new URL(source);
          URLConnection urlConnection = url.openConnection();
          try (InputStream is = urlConnection.getInputStream()) {
            Collection<? extends CCX509Certificate> certificates =
                CertificateListFactory.getInstance(is, CertificateListType.UNKNOWN);
            issuerCertificateSet.addAll(certificates);
          } catch (Exception e) {
            log.info("An error occurred when trying to parse certificates from " + source, e);
          }
        } catch (Exception e) {
          log.info("Помилка при завантаженні сертифікатів за адресою: " + source, e);
        }
      }
      return Collections.unmodifiableCollection(issuerCertificateSet);
    }
  }

  private Collection<? extends CCX509Certificate> loadIssuersCertificatesFromLocal() {
    synchronized (lockForIssuerCertificates) {
      Set<CCX509Certificate> issuerCertificateSet = new HashSet<>();
      String caCertificatesDirPath = certificatesProperties.getCaCertificatesDir();
      log.info("Start parsing certificates from directory:" + caCertificatesDirPath);
      File certDirectory = new File(caCertificatesDirPath);
      // Проверяем что каталог является директорией
      if (certDirectory.isDirectory()) {
        File[] allFilesAndDirs = certDirectory.listFiles();
        if (allFilesAndDirs != null) {
          try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // Subdirectories are skipped, not searched. Files with a p7b extension are read as
            // certificate lists, and every other file as one X.509 certificate wrapped as a
            // CCX509Certificate.
            issuerCertificateSet = Arrays.stream(allFilesAndDirs)
                    .filter(file -> !file.isDirectory())
                    .map((File file) -> {
                      try {
                        String fileExtension = FileUtils.getFileExtension(file);
                        InputStream is = new FileInputStream(file);
                        // For *.p7b container, read it as a certificate list
                        if (fileExtension.equalsIgnoreCase("p7b")) {
                          return CertificateListFactory.getInstance(is,
                            CertificateListType.UNKNOWN);
                        }
                        Certificate certificate = certificateFactory.generateCertificate(is);
                        return Collections.singletonList(CCX509Certificate.getInstance(certificate));
                      } catch (Exception exception) {
                        // A failing file is only logged, as a warning for parse errors and an
                        // error otherwise, then returns null for the next filter to remove, so one
                        // bad file does not stop the rest.
                        if (exception.getCause() instanceof CertificateParsingException) {
                          log.warn(exception.getCause().getMessage() + ":" + file.getPath());
                        } else {
                          log.error(exception.getMessage(), exception);
                        }
                        return null;
                      }
                    })
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
          } catch (CertificateException e) {
            // If the X.509 factory is unavailable, no local certificates are returned.
            log.error("X.509 instance of certificate factory not supported", e);
          }
        } else {
          log.info("No local certificates found");
        }
      } else {
        log.warn("Local directory with CA certificates not found, local certificates not loaded");
      }
      return Collections.unmodifiableCollection(issuerCertificateSet);
    }
  }

  private Collection<CertificateAuthorityConfig> getCertificateAuthorityConfigs() {
    // A built list is returned without rebuilding, even an empty one left by an earlier failure.
    if (certificateAuthorityConfigs != null) {
      return certificateAuthorityConfigs;
    } else {
      // The OCSP name map must exist before the loop below reads it.
      if (iitCaCommonNameToOcsp == null) {
        loadIitCaCommonNameToOcspMap();
      }
    }
    synchronized (lockForCertificateAuthorityConfigs) {
      Collection<CertificateAuthorityConfig> caConfigs = new ArrayList<>();
      try {
        Collection<? extends CCX509Certificate> certificates = getIssuerCertificates();
        for (CCX509Certificate cert : certificates) {
          // Only CA certificates are considered, and each is matched by its own subject name.
          if (cert.isCA()) {
            X500Principal issuer = cert.getSubjectX500Principal();
            // The greedy leading .* makes the match take the last CN= in the name. For "CN=Test
            // CA,O=Org,C=UA", group 1 is "Test CA".
            Pattern pattern = Pattern.compile("^.*CN=([^,]*)([,].*$|$)");
            Matcher matcher = pattern.matcher(issuer.getName());
            if (matcher.find()) {
              // The name is wrapped in double quote characters before lookup, so only map keys
              // that themselves contain the quotes match. A CA with no match gets no
              // configuration.
              String caCn = "\"" + matcher.group(1) + "\"";
              if (iitCaCommonNameToOcsp.containsKey(caCn)) {
                String ocspAddress = iitCaCommonNameToOcsp.get(caCn);
                // Each matched CA gets a configuration naming its subject, with an OCSP
                // certificate source at the mapped address.
                caConfigs.add(
                    CertificateAuthorityConfig.getBuilder()
                        .addName(issuer)
                        .addCertificateSource(
                            new IITOcspCertificateSourceProperties(ocspAddress))
                        .build());
                log.debug(String.format("%s => %s", issuer.getName(), ocspAddress));
              }
            }
          }
        }
        certificateAuthorityConfigs = Collections.unmodifiableCollection(caConfigs);
      } catch (Exception e) {
        // Any failure leaves an empty list cached, so CA configurations are not built again.
        certificateAuthorityConfigs = Collections.unmodifiableCollection(Collections.emptyList());
        log.info("Помилка при формуванні конфігурацій АЦСК/КНЕДП із ланцюжка сертифікатів видавців і сервісів PKI.", e);
      }
    }
    return certificateAuthorityConfigs;
  }

  private void loadIitCaCommonNameToOcspMap() {
    synchronized (lockForIitCaCommonNameToOcsp) {
      String certificateAuthorityConfigUrl = certificatesProperties.getCaConfigurationUrl();
      try {
        URL url = new URL(certificateAuthorityConfigUrl);
        URLConnection urlConnection = url.openConnection();
        // The response is read as UTF-8 JSON: a list of CA entries, each with one OCSP access
        // point and a collection of issuer common names.
        Reader reader = new InputStreamReader(urlConnection.getInputStream(), Charsets.UTF_8);
        Type listType = new TypeToken<List<CertificateAuthorityDetails>>() {
        }.getType();
        List<CertificateAuthorityDetails> caDetails = new Gson().fromJson(reader, listType);
        Map<String, String> caToOcspMap = new HashMap<>();
        //прописывем адреса подтверждений ЦСК
        caDetails.forEach(certificateAuthority -> {
          String ocspUrl = "http://" + certificateAuthority.getOcspAccessPointAddress();
          certificateAuthority.getIssuerCNs().forEach(commonName -> {
            // A name listed by more than one entry ends up with the later entry's address; the
            // returned previous value is not used.
            String previousOcspUrl = caToOcspMap.put(commonName, ocspUrl);
          });
        });
        iitCaCommonNameToOcsp = Collections.unmodifiableMap(caToOcspMap);
      } catch (Exception e) {
        // On any failure the map is cached empty, so no CA certificate finds an OCSP address and
        // the configuration list comes out empty.
        iitCaCommonNameToOcsp = Collections.unmodifiableMap(Collections.emptyMap());
        log.info("Помилка читання налаштувань АЦСК за адресою " + certificateAuthorityConfigUrl + ". Перевірка електронних підписів без сертифіката підписанта недоступна.");
      }
    }
  }
}
