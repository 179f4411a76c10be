/*
 * Builds new X509Extensions sets from an existing one without changing it. The exclude overloads
 * copy each extension whose OID is not listed, in source order. The replace overloads keep every
 * source OID in place but use a supplied value where one matches, then append the supplied OIDs
 * the source lacked. Each method walks extensions.oids() once, collects ordering and values, and
 * passes both to the X509Extensions constructor.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs10;

import com.lorrivel.ccx509.core.certs.X509ExtensionEx;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.x509.X509Extension;
import ply.bouncycastle.asn1.x509.X509Extensions;

public class X509ExtensionsFilter {

	/**
	 * Private, so the class is reached only through its static methods.
	 */
	private X509ExtensionsFilter(){}
	
	
	/**
	 * Each source OID is compared by equals with every excluded OID, so the cost grows with both
	 * sizes. An empty array yields a copy of all extensions.
	 */
	public static X509Extensions exclude(X509Extensions extensions, ASN1ObjectIdentifier [] excludedOids)
	{
		Vector<ASN1ObjectIdentifier> filteredOrdering = new Vector<ASN1ObjectIdentifier>();
		Vector<X509Extension> filteredValues = new Vector<X509Extension>();
		
		Enumeration oids = extensions.oids();
		
        // The label lets a match skip straight to the next source OID instead of falling through
        // to the adds below.
        nextOid:
        while (oids.hasMoreElements())
        {
            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)oids.nextElement();

            for(ASN1ObjectIdentifier ex_oid : excludedOids)
            {
            	if (oid.equals(ex_oid))
            	{
            		continue nextOid;
            	}	
            }
            
            X509Extension ext = (X509Extension)extensions.getExtension(oid);

            // OID and value are added at the same position, so the two vectors stay aligned index
            // by index for the constructor.
            filteredOrdering.add(oid);
            filteredValues.add(ext);
        }
        
        return new X509Extensions(filteredOrdering, filteredValues);
	}

	
	/**
	 * Gives the same result as the array form, but membership comes from the collection's
	 * contains, so a HashSet gives one hash lookup per OID.
	 */
	public static X509Extensions exclude(X509Extensions extensions, Collection<? extends ASN1ObjectIdentifier> excludedOids)
	{
		Vector<ASN1ObjectIdentifier> filteredOrdering = new Vector<ASN1ObjectIdentifier>();
		Vector<X509Extension> filteredValues = new Vector<X509Extension>();
		
		Enumeration oids = extensions.oids();
		
        while (oids.hasMoreElements())
        {
            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)oids.nextElement();

        	if (excludedOids.contains(oid))
        	{
        		continue;
        	}	
        	
            X509Extension ext = (X509Extension)extensions.getExtension(oid);

            filteredOrdering.add(oid);
            filteredValues.add(ext);
        }
        
        return new X509Extensions(filteredOrdering, filteredValues);
	}
	
	
	/**
	 * Example: source order A, B with new values {B: b2, C: c} gives order A, B, C, with A's own
	 * value, b2 for B and c appended.
	 */
	public static X509Extensions replace(X509Extensions extensions, LinkedHashMap<? extends ASN1ObjectIdentifier, ? extends X509Extension> _newValues)
	{
		Vector<ASN1ObjectIdentifier> filteredOrdering = new Vector<ASN1ObjectIdentifier>();
		Hashtable<ASN1ObjectIdentifier, X509Extension> filteredValues = new Hashtable<ASN1ObjectIdentifier, X509Extension>();
		
		// Copied so entries can be removed without touching the caller's map; after the loop only
		// the OIDs absent from the source remain.
		LinkedHashMap<ASN1ObjectIdentifier, X509Extension> newValues = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>(_newValues);
		
		Enumeration en = extensions.oids();
		
        while (en.hasMoreElements())
        {
            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)en.nextElement();
            
            filteredOrdering.add(oid);
            
            X509Extension ext = newValues.get(oid);
            
            if (ext != null)
            {
            	// Removing the matched entry keeps it from being appended a second time by the
            	// trailing loop.
            	newValues.remove(oid);
            	filteredValues.put(oid, ext);
            	continue;
            }
            else
            {	
                ext = (X509Extension)extensions.getExtension(oid);
            	filteredValues.put(oid, ext);
            }	
        }
        
        for (Map.Entry<ASN1ObjectIdentifier, X509Extension> entry : newValues.entrySet())
        {
            filteredOrdering.add(entry.getKey());
            filteredValues.put(entry.getKey(), entry.getValue());
        }
        
        
        return new X509Extensions(filteredOrdering, filteredValues);
	}

	
	/**
	 * Performs the same merge as the map form, with new values keyed by getId. Null items are
	 * skipped, and a later item with a repeated OID overwrites the earlier value.
	 */
	public static X509Extensions replace(X509Extensions extensions, Collection<? extends X509ExtensionEx> _newValues)
	{
		Vector<ASN1ObjectIdentifier> filteredOrdering = new Vector<ASN1ObjectIdentifier>();
		Hashtable<ASN1ObjectIdentifier, X509Extension> filteredValues = new Hashtable<ASN1ObjectIdentifier, X509Extension>();
		
		LinkedHashMap<ASN1ObjectIdentifier, X509Extension> newValues = new LinkedHashMap<ASN1ObjectIdentifier, X509Extension>();
		
		for(X509ExtensionEx e : _newValues)
		{
			if (e == null)
				continue;
			else
				newValues.put(e.getId(), e.getExtension());
		}
		
		Enumeration en = extensions.oids();
		
        while (en.hasMoreElements())
        {
            ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier)en.nextElement();
            
            filteredOrdering.add(oid);
            
            X509Extension ext = newValues.get(oid);
            
            if (ext != null)
            {
            	newValues.remove(oid);
            	filteredValues.put(oid, ext);
            	continue;
            }
            else
            {	
                ext = (X509Extension)extensions.getExtension(oid);
            	filteredValues.put(oid, ext);
            }	
        }
        
        for (Map.Entry<ASN1ObjectIdentifier, X509Extension> entry : newValues.entrySet())
        {
            filteredOrdering.add(entry.getKey());
            filteredValues.put(entry.getKey(), entry.getValue());
        }
        
        
        return new X509Extensions(filteredOrdering, filteredValues);
	}
	
}
