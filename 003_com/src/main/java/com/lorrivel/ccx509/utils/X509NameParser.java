package com.lorrivel.ccx509.utils;

import java.util.Enumeration;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.x509.X509Name;

/**
 * Класс для парсинга поименованной сущности (X500Principal), представляющий ее как массив строк.
 *
 */
public class X509NameParser {

    /**
     * Извлекает из X500Principal комопоненту по заданному имени.
     *
     * @param name                       имя
     * @param component                  имя поля
     * @return                           значения запрашиваемой компоненты завершенного имени
     * @throws  IllegalArgumentException завершенное имя представлено в неизвестном формате
     * @throws  IllegalArgumentException задано неподдерживаемое имя компоненты
     */
    public static String[] getComponents(X500Principal name, String component) throws IllegalArgumentException{
        X509Name x509Name;
        try {
            // The name is parsed from its DER encoding; parse failures are rethrown as
            // IllegalArgumentException with a message and the cause kept.
            x509Name = X509Name.getInstance(name.getEncoded());
        } catch (java.lang.IllegalArgumentException e) {
            throw new IllegalArgumentException("Неприпустимий формат імені: " + e, e);
        }
        // The lookup keys are lowercase, so "CN" and "cn" match alike. Unknown names throw, and a
        // null component throws NullPointerException.
        DERObjectIdentifier oid = (DERObjectIdentifier)X509Name.DefaultLookUp.get(component.toLowerCase());
        if (null == oid )
            throw new IllegalArgumentException("Непідтримувана назва компоненти імені '"+component+"'");
        // Values come in the order they appear in the encoded name, so a repeated attribute gives
        // several entries.
        Vector values = x509Name.getValues(oid);
        // An absent component gives an empty array, never null, unlike getFirstComponent.
        if ( null == values || values.size()==0 )
            return new String[0];
        Vector<String> components = new Vector<String>();
        Enumeration en_values = values.elements();
        while (en_values.hasMoreElements()) {
            components.add(en_values.nextElement().toString());
        }
        String[] component_strings = new String[components.size()];
        return components.toArray(component_strings);
    }

    /**
     * Извлекает из X500Principal first комопоненту по заданному имени.
     * First компонента это первое по порядку поле.
     *
     * @param name                       имя
     * @param component                  имя поля
     * @return                           первое значение запрашиваемой компоненты завершенного имени, либо <code>null</code>,
     *                                   если запрашиваемая компонента отсутствует
     * @throws  IllegalArgumentException завершенное имя представлено в неизвестном формате
     * @throws  IllegalArgumentException задано неподдерживаемое имя компоненты
     */
    public static String getFirstComponent(X500Principal name, String component) {
        X509Name x509Name;
        try {
            x509Name = X509Name.getInstance(name.getEncoded());
        } catch (java.lang.IllegalArgumentException e) {
            throw new IllegalArgumentException("Неприпустимий формат імені: " + e, e);
        }
        DERObjectIdentifier oid = (DERObjectIdentifier)X509Name.DefaultLookUp.get(component.toLowerCase());
        if (null == oid )
            throw new IllegalArgumentException("Непідтримувана назва компоненти імені '"+component+"'");
        Vector values = x509Name.getValues(oid);
        // An absent component gives null here, while getComponents returns an empty array.
        if ( values == null || values.size()==0 )
            return null;
        // Only the first occurrence in encoding order is returned; any further values are ignored.
        return values.elementAt(0).toString();
    }
}
