/*
 * Checks a JSON request source against the required fields listed in a JSON profile and, if none
 * are missing, turns the source's values into certificate request parameters.
 * verifyParameterPresence collects the names of missing required fields in failureData.
 * formParameterSet calls it first, then sends each known key either to an X.500 subject name
 * builder or to the request parameters builder, adds the first key generation algorithm of each
 * key type from the certificate profile, and builds the result. failureData is shared mutable
 * state, so getFailureData reports on whichever call ran last: missing field names, or one
 * exception message.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.KeyType;
import com.lorrivel.ccx509.gen.CertificateProfile;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.CertificateRequestParametersBuilder;
import com.lorrivel.ccx509.gen.CertificateTemplate;
import com.lorrivel.ccx509.gen.KeyGenAlgorithm;
import com.lorrivel.ccx509.gen.X500NameBuilder;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;

import javax.json.JsonObject;
import javax.json.JsonValue;

/**
 * Вспомогательный класс для генерации параметров запроса на основе предопределенного профиля JSON
 */
class DefinedCertReqParameterHelper implements ICertificateRequestParameterHelper {

    /**
     * Конструктор класса
     *
     * @param aSource
     *          исходные данные для запроса на формирование сертификата
     * @param aJsonProfile
     *          профиль JSON для запроса на формирования сертификата
     * @param aCertTemplate
     *          шаблон сертификата
     * @param aCertProfile
     *          профиль, включающий в себя возможные алгоритмы генерации ключей
     */
    public DefinedCertReqParameterHelper(
        JsonObject aSource, JsonObject aJsonProfile, CertificateTemplate aCertTemplate, CertificateProfile aCertProfile)
    {
        jsonProfile = aJsonProfile;
        jsonSource = aSource;
        certTemplate = aCertTemplate;
        certProfile = aCertProfile;
    }

    /**
     * Метод контролирует наличие параметров в исходных данных
     *
     * @return
     *          признак успешности операции
     */
    @Override
    public boolean verifyParameterPresence() {
        // Cleared first so names from an earlier call do not linger; as a LinkedHashSet it keeps
        // profile order and stores a repeated name once.
        failureData.clear();

        // Добавляем имена параметров, которые обязательны, но отсутствуют в источнике
        for(JsonValue v : jsonProfile.getJsonArray("fields")) {
            // A field without "name" yields an empty name and is skipped, and a field without
            // "optional" counts as optional; e.g. {"name":"SURNAME","optional":false} with no
            // SURNAME key in the source adds "SURNAME".
            String parameterName = ((JsonObject)v).getString("name", "");
            boolean optional = ((JsonObject)v).getBoolean("optional", true);
            if((Util.isEmptyOrNull(parameterName) == false) && (optional == false) && (jsonSource.containsKey(parameterName) == false)) {
                failureData.add(parameterName);
            }
        }

        // True only when every required, named field of the profile has a key in the source,
        // whatever its value.
        return failureData.isEmpty();
    }

    /**
     * Метод возвращает набор сгенерированных параметров
     *
     * @return
     *          набор сгенерированных параметров (не определено, если отсутствуют требуемые параметры)
     */
    @Override
    public Optional<CertificateRequestParameters> formParameterSet() {

        // On failure the missing names stay in failureData for getFailureData.
        if (verifyParameterPresence() == false) {
            return Optional.empty();
        }
        // After a successful check the set is already empty; clearing here means only an exception
        // message from the catch below can end up in it.
        failureData.clear();
        CertificateRequestParametersBuilder certBuilder = CertificateRequestParameters.getBuilder();
        X500NameBuilder x500NameBuilder = new X500NameBuilder(false);

        try {
            for(Map.Entry<String, JsonValue> e : jsonSource.entrySet()) {
                //Если в json в поле пустое значение, то не обрабатываем
                if (Util.isEmptyOrNull(jsonSource.getString(e.getKey()))){
                    continue;
                }
                // Subject name parts go to x500NameBuilder and the other attributes to
                // certBuilder; any key not listed here is ignored without error.
                switch (e.getKey()) {
                    case "COMMON_NAME":
                        x500NameBuilder.setCommonName(jsonSource.getString(e.getKey()));
                        break;
                    case "COUNTRY_NAME":
                        x500NameBuilder.setCountryCode(jsonSource.getString(e.getKey()));
                        break;
                    case "CORPORATE_ENTITY":
                        // Boolean.parseBoolean gives true only for "true" in any letter case, so
                        // "yes" or "1" yields false.
                        x500NameBuilder.setCorporateEntity(Boolean.parseBoolean(jsonSource.getString(e.getKey())));
                        break;
                    case "GIVEN_NAME":
                        x500NameBuilder.setGivenName(jsonSource.getString(e.getKey()));
                        break;
                    case "LOCALITY_NAME":
                        x500NameBuilder.setLocalityName(jsonSource.getString(e.getKey()));
                        break;
                    case "STATE_OR_PROVINCE_NAME":
                        x500NameBuilder.setStateOrProvinceName(jsonSource.getString(e.getKey()));
                        break;
                    case "STREET_ADDRESS":
                        x500NameBuilder.setStreetAddress(jsonSource.getString(e.getKey()));
                        break;
                    case "POSTAL_CODE":
                        x500NameBuilder.setPostalCode(jsonSource.getString(e.getKey()));
                        break;
                    case "SURNAME":
                        x500NameBuilder.setSurname(jsonSource.getString(e.getKey()));
                        break;
                    case "TITLE":
                        x500NameBuilder.setTitle(jsonSource.getString(e.getKey()));
                        break;
                    case "ORGANIZATION_NAME":
                        x500NameBuilder.setOrganization(jsonSource.getString(e.getKey()));
                        break;
                    case "ORGANIZATIONAL_UNIT_NAME":
                        x500NameBuilder.setOrganizationalUnitName(jsonSource.getString(e.getKey()));
                        break;

                    case "EDRPOU":
                        certBuilder.setEDRPOU(jsonSource.getString(e.getKey()));
                        break;
                    case "DRFOU":
                        certBuilder.setDRFOU(jsonSource.getString(e.getKey()));
                        break;
                    case "PASSPORT":
                        certBuilder.setPassport(jsonSource.getString(e.getKey()));
                        break;
                    case "MAIL":
                        certBuilder.setEmail(jsonSource.getString(e.getKey()));
                        break;
                    case "UNZR":
                        certBuilder.setEDDRUN(jsonSource.getString(e.getKey()));
                        break;
                    case "EXTERNAL_USER_ID":
                        certBuilder.setExternalUserId(jsonSource.getString(e.getKey()));
                        break;
                    case "TELEPHONE_NUMBER":
                        certBuilder.setTelephoneNumber(jsonSource.getString(e.getKey()));
                        break;
                    case "CHALLENGE_PASSWORD":
                        certBuilder.setChallengePassword(jsonSource.getString(e.getKey()));
                        break;
                    case "DIGITAL_STAMP":
                        certBuilder.setDigitalStamp(Boolean.parseBoolean(jsonSource.getString(e.getKey())));
                        break;

                    // Only a true value has an effect: it sets the user extended key usages to
                    // this single fixed identifier, while false leaves the builder's usages
                    // untouched.
                    case "FORCE_UNQUALIFIED_CERTIFICATE":
                        if(Boolean.parseBoolean(jsonSource.getString(e.getKey()))) {
                            certBuilder.setUserExtendedKeyUsages(Collections.singletonList("1.3.6.1.4.1.7845.2.1.22"));
                        }

                }
            }
            // The subject name is built once after all entries are read, so the order of keys in
            // the source does not matter.
            certBuilder.setSubjectName(x500NameBuilder.build());

            // Holds at most one algorithm per key type; a key type for which the profile offers no
            // algorithm is left out of the map rather than mapped to null.
            Map<KeyType, KeyGenAlgorithm> keyGenAlgMap = new HashMap<>(2);
            // findFirst takes the first algorithm in the order the profile's collection returns
            // them.
            certProfile.getKeyGenAlgorithms(KeyType.SIGNATURE).stream().findFirst()
                .ifPresent(keyGenAlg -> keyGenAlgMap.put(KeyType.SIGNATURE, keyGenAlg));
            certProfile.getKeyGenAlgorithms(KeyType.KEY_AGREEMENT).stream().findFirst()
                .ifPresent(keyGenAlg -> keyGenAlgMap.put(KeyType.KEY_AGREEMENT, keyGenAlg));
            // The template, profile and chosen algorithms are applied together after the subject
            // name has been set.
            certBuilder.setCertificateTemplate(certTemplate, certProfile, keyGenAlgMap);

            CertificateRequestParameters params = certBuilder.build();
            return Optional.of(params);

        } catch (Exception e) {
            // Any failure while mapping or building, including a value of the wrong JSON type,
            // ends here: the result is empty and failureData holds the single exception message.
            e.printStackTrace();
            failureData.add(Util.getExceptionMessage(e));
            return Optional.empty();
        }

    }

    /**
     * Метод возвращает установленный отказ при генерации параметров
     *
     * @return
     *          в случае неуспеха метода {@link DefinedCertReqParameterHelper#verifyParameterPresence()}, возвращает список
     *          отсутствующих полей; в случае неуспеха метода {@link DefinedCertReqParameterHelper#formParameterSet()} возвращает
     *          данные об ошибке
     */
    @Override
    public Collection<String> getFailureData() {
        // Returns the field itself rather than a copy, so a later call to verifyParameterPresence
        // or formParameterSet changes what an earlier caller holds.
        return failureData;
    }

    // Хранит данные профиля запроса, записанные в JSON
    private final JsonObject jsonProfile;
    // Хранит исходные данные запроса сертификата
    private final JsonObject jsonSource;
    // Хранит шаблон сертификата, необходимый для формирования запроса
    private final CertificateTemplate certTemplate;
    // Хранит профиль, включающий в себя возможные алгоритмы генерации ключей
    private final CertificateProfile certProfile;
    // Содержит описание ошибки работы методов
    Collection<String> failureData = new LinkedHashSet<>();
}
