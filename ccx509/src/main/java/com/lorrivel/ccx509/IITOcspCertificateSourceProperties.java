/*
 * Holds an OCSP URL for a certificate source after checking its scheme. Equality, hash code and
 * string form all come from the URL text alone, so two instances built from the same string act as
 * the same map key.
 */
package com.lorrivel.ccx509;

public class IITOcspCertificateSourceProperties implements CertificateSourceProperties
{
    private final String url;

    public IITOcspCertificateSourceProperties(String url)
    {
        if (url == null)
            throw new NullPointerException("Значення url не може бути null.");

        int index = url.indexOf("://");

        String scheme = url.substring(0, index);
        if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
            throw new IllegalArgumentException("Непідтримувана схема в URL OCSP: " + url);

        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    @Override
    public int hashCode()
    {
        return url.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof IITOcspCertificateSourceProperties))
            return false;

        IITOcspCertificateSourceProperties right = (IITOcspCertificateSourceProperties) o;

        if (!this.url.equals(right.getUrl()))
            return false;

        return true;
    }

    @Override
    public String toString() {
        return url;
    }
}
