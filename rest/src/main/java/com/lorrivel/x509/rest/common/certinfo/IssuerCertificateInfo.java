/*
 * Parses the certificate issuer's distinguished name, in its string form, into labelled values:
 * organization, unit, common name, country, region, city, address and serial number. The
 * constructor splits the name into attribute parts, maps each attribute type to its value, and
 * then reads fixed keys. An absent attribute defaults to "", which CertificateInfoPrimitive emits
 * as JSON null. The JSON keys are the field names, not the attribute types.
 */
package com.lorrivel.x509.rest.common.certinfo;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.security.Principal;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class IssuerCertificateInfo
    implements IJsonComposite
{
    private final CertificateInfoPrimitive issuerOrganization; //O
    private final CertificateInfoPrimitive issuerDepartment; //OU
    private final CertificateInfoPrimitive issuerFullName; //CN
    private final CertificateInfoPrimitive issuerCountry; //C
    private final CertificateInfoPrimitive issuerRegion; //ST
    private final CertificateInfoPrimitive issuerCity; //L
    private final CertificateInfoPrimitive issuerAddress; //OID.2.5.4.16
    private final CertificateInfoPrimitive issuerSerialNumber;

    public IssuerCertificateInfo(CCX509CertificateInfo aCi)
    {
        // Despite its name, subjectPrincipal holds the issuer's name here. The parsing depends on
        // the ", " separators in its toString() form.
        Principal subjectPrincipal = aCi.getIssuerX500Principal();
        // The name is split only at ", " followed by an attribute type (letters, or a dotted
        // numeric type such as OID.2.5.4.16) and "=". This keeps a comma inside a
        // value, as in O="Acme, Inc.", within one part.
        Stream<String> stringStream = Arrays.stream(subjectPrincipal.toString().split(",\\s(?=[a-zA-Z][a-zA-Z0-9.]*=)"));

        // Each part is split at "=". Text after a second "=" is dropped, and a part with no "="
        // fails here. If an attribute type appears more than once, the first value is kept.
        Map<String, String> principalParts = stringStream.map(s -> {
            String[] parts = s.split("=");
                    return parts;
            }
        ).collect(Collectors.toMap(s -> s[0].trim(), s -> s[1].trim(), (first, second) -> first));

        // For O, OU and CN, every backslash is removed and then one pair of quotes enclosing the
        // whole value is stripped. O="Acme, Inc." becomes Acme, Inc., while a value quoted at only
        // one end is left as it is.
        issuerOrganization = new CertificateInfoPrimitive(
                principalParts.getOrDefault("O","").replace("\\", "")
                        .replaceAll("^\"(.*)\"$", "$1"),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "organization"));
        issuerDepartment = new CertificateInfoPrimitive(
                principalParts.getOrDefault("OU","").replace("\\", "")
                        .replaceAll("^\"(.*)\"$", "$1"),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "department"));
        issuerFullName = new CertificateInfoPrimitive(
                principalParts.getOrDefault("CN","").replace("\\", "")
                        .replaceAll("^\"(.*)\"$", "$1"),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "fullName"));
        // Country, region, city, address and serial number are taken as parsed, with any
        // backslashes and quotes kept.
        issuerCountry = new CertificateInfoPrimitive(
                principalParts.getOrDefault("C",""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "country"));
        issuerRegion = new CertificateInfoPrimitive(
                principalParts.getOrDefault("ST",""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "region"));
        issuerCity = new CertificateInfoPrimitive(
                principalParts.getOrDefault("L",""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "city"));
        // The address is looked up by the literal key OID.2.5.4.16, so it matches only when the
        // attribute type appears in exactly that form.
        issuerAddress = new CertificateInfoPrimitive(
                principalParts.getOrDefault("OID.2.5.4.16",""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "address"));
        // SERIALNUMBER here is an attribute of the issuer's name, not the certificate serial that
        // CertificateInfo shows.
        issuerSerialNumber = new CertificateInfoPrimitive(
                principalParts.getOrDefault("SERIALNUMBER",""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "issuerSerialNumber"));

    }

    /**
     * This label becomes the description of the issuer object in the root JSON.
     */
    @Override
    public String getDescription() { return ResourceHelper.getInstance().getLocalizedString(getClass(), "issuer"); }

    /**
     * The getters expose the parsed parts, but serialization reads the fields directly and does
     * not call them.
     */
    public CertificateInfoPrimitive getIssuerOrganization() {
        return issuerOrganization;
    }

    public CertificateInfoPrimitive getIssuerDepartment() {
        return issuerDepartment;
    }
    public CertificateInfoPrimitive getIssuerFullName() {
        return issuerFullName;
    }
    public CertificateInfoPrimitive getIssuerCountry() {
        return issuerCountry;
    }
    public CertificateInfoPrimitive getIssuerRegion() {
        return issuerRegion;
    }
    public CertificateInfoPrimitive getIssuerCity() {
        return issuerCity;
    }
    public CertificateInfoPrimitive getIssuerAddress() {
        return issuerAddress;
    }

    public CertificateInfoPrimitive getIssuerSerialNumber() {
        return issuerSerialNumber;
    }
}
