/*
 * Parses the certificate subject's distinguished name, in its string form, into labelled values
 * for name parts, position, organization and location. The constructor splits the name into
 * attribute parts, folds them into a map keyed by attribute type, and then reads fixed keys. An
 * absent attribute defaults to "", so its JSON value is null. The class has no getters; its fields
 * reach the JSON only through the reflective walk in IJsonComposite, under their field names.
 */
package com.lorrivel.x509.rest.common.certinfo;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.security.Principal;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OwnerCertificateInfo
    implements IJsonComposite
{
    private final CertificateInfoPrimitive ownerSurname; //SURNAME
    private final CertificateInfoPrimitive ownerGivenname; //GIVENNAME
    private final CertificateInfoPrimitive ownerFullName; //CN
    private final CertificateInfoPrimitive ownerCountry; //C
    private final CertificateInfoPrimitive ownerRegion; //ST
    private final CertificateInfoPrimitive ownerCity; //L
    private final CertificateInfoPrimitive ownerAddress; //OID.2.5.4.16
    private final CertificateInfoPrimitive ownerSerialNumber; //SERIALNUMBER
    private final CertificateInfoPrimitive ownerPosition; //T
    private final CertificateInfoPrimitive ownerOrganization; //O
    private final CertificateInfoPrimitive ownerOrganizationUnit; //OU

    public OwnerCertificateInfo(CCX509CertificateInfo aCi)
    {
        // As in the issuer parser, a comma inside a quoted value such as CN="Lee, Ann" stays
        // within its part.
        Principal subjectPrincipal = aCi.getSubjectX500Principal();
        // Only ", " followed by an attribute type (a keyword, or a dotted OID such as
        // OID.2.5.4.16) ends a part.
        Stream<String> stringStream = Arrays.stream(subjectPrincipal.toString().split(",\\s(?=[a-zA-Z][a-zA-Z0-9.]*=)"));
        // A one-element array serves as the counter because the lambda below may only capture
        // effectively final locals. It starts at zero for each constructor call.
        int[] tmpIndex = new int[]{0};
        // Keys and values are trimmed before they are collected. Without the merge function,
        // Collectors.toMap would throw IllegalStateException on a repeated attribute type. With
        // it, the earlier value comes first in the joined text.
        Map<String, String> principalParts = stringStream.map(s -> {
            String[] parts = s.split("=");
                // A part with no "=", or with more than one, gets a unique numeric key ("0", "1",
                // ...) and an empty value. These keys never collide in toMap and match no lookup
                // below, so a value containing "=" is dropped. A repeated attribute type keeps
                // all its values, joined by ", ".
                if(parts.length != 2) {
                    return new String[]{String.format("%1$d", tmpIndex[0]++), ""};
                } else {
                    return parts;
                }})
        .collect(Collectors.toMap(
                s -> s[0].trim(), s -> s[1].trim(), (a, b) -> a + ", " + b));

        // SURNAME and GIVENNAME are taken as parsed, without the backslash and quote cleanup used
        // for CN, T, O and OU.
        ownerSurname = new CertificateInfoPrimitive(principalParts.getOrDefault("SURNAME",""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "surname"));
        ownerGivenname = new CertificateInfoPrimitive(principalParts.getOrDefault("GIVENNAME",""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "givenname"));
        // With a CN, the full name is its value with all backslashes removed and one enclosing
        // pair of quotes stripped, so CN="Lee, Ann" gives Lee, Ann. Without a CN, the given name
        // and surname are concatenated in that order. With neither present, the text is empty and
        // the JSON value is null.
        if(principalParts.containsKey("CN")) {
            ownerFullName = new CertificateInfoPrimitive(
                    principalParts.get("CN").replace("\\", "")
                            .replaceAll("^\"(.*)\"$", "$1"),
                    ResourceHelper.getInstance().getLocalizedString(getClass(), "fullName"));
        }
        else {
            ownerFullName = new CertificateInfoPrimitive(
                    principalParts.getOrDefault("GIVENNAME","") + principalParts.getOrDefault("SURNAME",""),
                    ResourceHelper.getInstance().getLocalizedString(getClass(), "fullName"));
        }
        // T, O and OU get the same cleanup as CN. It runs on the merged text, so a repeated
        // attribute is cleaned as one string.
        ownerPosition = new CertificateInfoPrimitive(
                principalParts.getOrDefault("T", "").replace("\\", "")
                        .replaceAll("^\"(.*)\"$", "$1"),

                ResourceHelper.getInstance().getLocalizedString(getClass(), "position"));
        ownerOrganization = new CertificateInfoPrimitive(
                principalParts.getOrDefault("O","").replace("\\", "")
                        .replaceAll("^\"(.*)\"$", "$1"),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "organization"));
        ownerOrganizationUnit = new CertificateInfoPrimitive(
                principalParts.getOrDefault("OU","").replace("\\", "")
                        .replaceAll("^\"(.*)\"$", "$1"),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "organizationUnit"));
        // Country, region, city, address and serial number are used as parsed, and the address
        // matches only the literal key OID.2.5.4.16.
        ownerCountry = new CertificateInfoPrimitive(principalParts.getOrDefault("C",""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "country"));
        ownerRegion = new CertificateInfoPrimitive(principalParts.getOrDefault("ST",""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "region"));
        ownerCity = new CertificateInfoPrimitive(principalParts.getOrDefault("L",""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "city"));
        ownerAddress = new CertificateInfoPrimitive(principalParts.getOrDefault("OID.2.5.4.16",""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "address"));
        ownerSerialNumber = new CertificateInfoPrimitive(principalParts.getOrDefault("SERIALNUMBER",""),
                ResourceHelper.getInstance().getLocalizedString(getClass(), "ownerSerialNumber"));

    }

    /**
     * This label becomes the description of the owner object in the root JSON.
     */
    @Override
    public String getDescription() { return ResourceHelper.getInstance().getLocalizedString(getClass(), "owner"); }
}
