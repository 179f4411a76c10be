/*
 * Reads the values of one attribute, such as a common name, from an X500Principal. Both methods
 * re-parse the principal's DER encoding as a Bouncy Castle X509Name. They map the attribute's
 * short name, case-insensitively, to its OID through the library's default lookup table. They then
 * read that attribute's values, and differ only in returning all of them or just the first.
 */
package com.lorrivel.ccx509.utils;

import java.util.Enumeration;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Парсер X509-имен. Реализует некоторые недостающие методы в X500Principal.
 */
public class X509NameParser
{
    /**
     * Возвращает массив значений для заданной компоненты имени.
     */
    public static String[] getComponents(X500Principal name, String component)
        throws IllegalArgumentException
    {
        // Преобразовать имя в формат Bouncy Castle.
        X509Name x509Name;
        try
        {
            // A malformed encoding is rethrown as IllegalArgumentException with the cause kept.
            x509Name = X509Name.getInstance(name.getEncoded());
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException("Неприпустимий формат імені: " + e, e);
        }

        // The name is lowercased before lookup, so "CN" and "cn" match the same OID. A name
        // missing from the table is rejected with IllegalArgumentException.
        DERObjectIdentifier oid = (DERObjectIdentifier)X509Name.DefaultLookUp.get(component.toLowerCase());
        if (oid == null)
            throw new IllegalArgumentException("Непідтримувана назва компоненти імені '" + component + "'");

        Vector values = x509Name.getValues(oid);
        // An attribute absent from the name yields an empty array, not null.
        if (values == null || values.size() == 0)
            return new String[0];

        // Perform Vector to String[] conversion
        Vector<String> components = new Vector<String>();
        // Values are turned into strings with toString and keep the order in which they appear in
        // the name.
        Enumeration en_values = values.elements();
        while (en_values.hasMoreElements())
            components.add(en_values.nextElement().toString());

        String [] component_strings = new String[components.size()];
        return components.toArray(component_strings);
    }

    /**
     * Возвращает первое значение компоненты имени.
     */
    public static String getFirstComponent(X500Principal name, String component)
    {
        // Преобразовать имя в формат Bouncy Castle.
        X509Name x509Name;
        try
        {
            x509Name = X509Name.getInstance(name.getEncoded());
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException("Неприпустимий формат імені: " + e, e);
        }

        DERObjectIdentifier oid = (DERObjectIdentifier)X509Name.DefaultLookUp.get(component.toLowerCase());
        if (oid == null)
            throw new IllegalArgumentException("Непідтримувана назва компоненти імені '" + component + "'");

        Vector values = x509Name.getValues(oid);
        // Unlike getComponents, an absent attribute gives null here.
        if (values == null || values.size() == 0)
            return null;

        // With several values, for example two CN entries, only the first in encoded order is
        // returned.
        return values.elementAt(0).toString();

    }
}
