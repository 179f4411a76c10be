/*
 * Models the algorithm identifier for the `gost34311hash` OID, whose optional parameter is an
 * S-box. `getInstance` turns many kinds of input into this type, taking the S-box from wherever
 * the input carries one: raw S-boxes, keys, domain parameters, other identifiers, OIDs, strings or
 * sequences. The `sblock` field mirrors the parameter. `getSblock` supplies a default S-box when
 * that field is null. `toASN1Object` leaves a default S-box out of the encoding and keeps an
 * explicit NULL parameter.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.ixrodor.security.G28147Sblock;

import ply.bouncycastle.asn1.ASN1EncodableVector;
import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.ASN1OctetString;
import ply.bouncycastle.asn1.ASN1Sequence;
import ply.bouncycastle.asn1.DEREncodable;
import ply.bouncycastle.asn1.DERNull;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERSequence;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * G 34311 AlgorithmIdentifier
 *           Hash OID [sbox value]
 * 
 * A missing S-box stands for the default one.
 * 
 */

public class G34311AlgorithmIdentifier extends AlgorithmIdentifier {
	/**
	 * Parsed S-box parameter, or null when none was given or the parameter was not an octet
	 * string; each constructor sets it.
	 */
	protected DSTUSblockObject sblock;

	/**
	 * Compares only the effective S-boxes from `getSblock`, not the algorithm OID, so a missing
	 * S-box is compared as a newly built default one.
	 */
	public boolean equals(Object o) {
        if (o == null || !(o instanceof G34311AlgorithmIdentifier)) {
            return false;
        }

        G28147Sblock lh_sbox = this.getSblock();
        G28147Sblock rh_sbox = ((G34311AlgorithmIdentifier)o).getSblock();
        if (lh_sbox.equals(rh_sbox)) {
        	return true;
        } else {
        	return false;
        }
	}

	private static DSTUSblockObject make_optional(DSTUSblockObject params) {
		// a default S-box is left out of the encoding
		if (params == null) {
			return null;
		}
		
		// Any non-null, non-default S-box is returned as the same object, unchanged.
		G28147Sblock sblock = params.getSblock();
		if (sblock.is_default()) {
			return null;
		}
		
		return params;
	}
	
    /**
     * Checks the input type in a fixed order, and stops at the first type that matches.
     */
    public static G34311AlgorithmIdentifier getInstance(Object o) {
        if (o == null || o instanceof G34311AlgorithmIdentifier) {
            return (G34311AlgorithmIdentifier) o;
        }

        if (o instanceof G28147Sblock) {
        	return new G34311AlgorithmIdentifier(new DSTUSblockObject((G28147Sblock)o));
        }

        if (o instanceof DSTUSblockObject) {
        	return new G34311AlgorithmIdentifier((DSTUSblockObject)o);
        }
        
        // Keys, domain parameters and DSTU 4145 or DH identifiers each give their own S-box, which
        // is wrapped again here.
        if (o instanceof DSTUPublicKey) {
        	return new G34311AlgorithmIdentifier(
        			new DSTUSblockObject(((DSTUPublicKey)o).getParams().getSblock())
        			);
        }
        
        if (o instanceof DSTUDomainParams) {
        	return new G34311AlgorithmIdentifier(
        			new DSTUSblockObject(((DSTUDomainParams)o).getSblock())
        			);
        }

        if (o instanceof DSTU4145AlgorithmIdentifier) {
        	return new G34311AlgorithmIdentifier(
        			new DSTUSblockObject(((DSTU4145AlgorithmIdentifier)o).get_parameters().getSblock())
        			);
        }
        
        if (o instanceof DSTUDHAlgorithmIdentifier) {
        	return new G34311AlgorithmIdentifier(
        			new DSTUSblockObject(((DSTUDHAlgorithmIdentifier)o).get_parameters().getSblock())
        			);
        }
        
        // A generic identifier is accepted only with the hash OID; any other OID throws.
        if (o instanceof AlgorithmIdentifier) {
        	AlgorithmIdentifier algId = (AlgorithmIdentifier)o;
        	if (algId.getAlgorithm().equals(DSTUObjectIdentifiers.gost34311hash)) {
        		DEREncodable params = algId.getParameters();
        		if (params != null) {
        			// An explicit NULL parameter is read as "no S-box", like an absent one.
        			if (params instanceof DERNull) {
        				return new G34311AlgorithmIdentifier((DSTUSblockObject)null);
        			}

        			DSTUSblockObject sblock = DSTUSblockObject.getInstance(params);
        			return new G34311AlgorithmIdentifier(sblock);
        		} else {
        			return new G34311AlgorithmIdentifier();
        		}
        	} else {
        		throw new IllegalArgumentException(new StringBuilder("cannot convert algorithm ")
        			.append(algId.getAlgorithm()).append(" to G34311AlgorithmIdentifier").toString()
        			);
        	}
        }
        
        if (o instanceof ASN1ObjectIdentifier) {
        	if (o.equals(DSTUObjectIdentifiers.gost34311hash)) {
        		return new G34311AlgorithmIdentifier();
        	} else {
        		ASN1ObjectIdentifier alg_oid = (ASN1ObjectIdentifier)o;
        		throw new IllegalArgumentException(new StringBuilder("cannot use algorithm ")
        			.append(alg_oid).append(" with G34311AlgorithmIdentifier").toString()
        			);
        	}
        }
        
        if (o instanceof String) {
        	if (o.equals(DSTUObjectIdentifiers.gost34311hash.getId())) {
                return new G34311AlgorithmIdentifier();
        	} else {
        		throw new IllegalArgumentException(new StringBuilder("cannot use algorithm ")
        			.append((String)o).append(" with G34311AlgorithmIdentifier").toString()
        			);
        	}                
        }

        if (o instanceof ASN1Sequence) {
        	// An empty sequence gives null rather than an exception.
        	if (((ASN1Sequence)o).size() < 1) {
        		return null;
        	}
        	
            // The sequence is parsed before its OID is checked, so a wrong OID is reported only
            // after parsing.
            G34311AlgorithmIdentifier seqId = new G34311AlgorithmIdentifier((ASN1Sequence)o);
            if (!seqId.getAlgorithm().equals(DSTUObjectIdentifiers.gost34311hash)) {
        		throw new IllegalArgumentException(new StringBuilder("cannot convert algorithm ")
        			.append(seqId.getAlgorithm()).append(" to G34311AlgorithmIdentifier").toString()
        			);
            }
            return seqId;
        }

        // Reached by any type not handled above.
        throw new IllegalArgumentException("unknown object in factory");
    }

    public G34311AlgorithmIdentifier() {
    	super(DSTUObjectIdentifiers.gost34311hash);
    	
    	this.sblock = null;
    }
    
    public G34311AlgorithmIdentifier(DSTUSblockObject sblock) {
        super(DSTUObjectIdentifiers.gost34311hash, sblock);

        this.sblock = sblock;
    }

    public G34311AlgorithmIdentifier(G28147Sblock sblock) {
        this(new DSTUSblockObject(sblock));
    }

    /**
     * Only an octet-string parameter becomes an S-box; NULL or other parameter types leave
     * `sblock` null, although the superclass still keeps them.
     */
    public G34311AlgorithmIdentifier(ASN1Sequence seq) {
        super(seq);

        this.sblock = null;
    	
        try {
	        DEREncodable parameters = getParameters();

	        if (parameters != null && parameters instanceof ASN1OctetString) {
	        	sblock = new DSTUSblockObject((ASN1OctetString)parameters);
	        }
        } catch (ClassCastException e) {
        	sblock = null;
        }
    }

    public G28147Sblock getSblock() {
        if (this.sblock != null) {
           return this.sblock.getSblock();
        }

        // no S-box given: use the default one
        return new G28147Sblock();
    }

    /**
     * True only when an S-box object is held and the superclass parameter is present and not NULL.
     * For example, an identifier built from `(DSTUSblockObject) null` gives false.
     */
    public boolean sbox_defined() {
    	if (sblock == null) {
    		return false;
    	} else {
    		DEREncodable parameters = super.getParameters();
    		if (parameters != null && !(parameters instanceof DERNull)) {
    			return true;
    		} else {
    			return false;
    		}
    	}   
    }

    public DERObject toASN1Object() {
    	DERSequence org_seq = (DERSequence)super.toASN1Object();
        
    	// A sequence holding just the OID has nothing to rewrite.
    	if (org_seq.size() < 2) {
    		return org_seq;
    	}
    	
    	DEREncodable second = org_seq.getObjectAt(1);    	
    	// An explicit NULL parameter is kept as encoded, not dropped.
    	if (second instanceof DERNull) {
    		return org_seq;
    	}
    	
        // A default S-box is dropped here. So an identifier built from a default `G28147Sblock`
        // encodes as a one-element sequence holding only the OID, and `getSblock` restores the
        // default when that encoding is read back.
        DSTUSblockObject sblock = make_optional(this.sblock);

    	ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(getAlgorithm());
        
        if (sblock != null) {
        	v.add(sblock);
        }
    	
        return new DERSequence(v);
    }
}
