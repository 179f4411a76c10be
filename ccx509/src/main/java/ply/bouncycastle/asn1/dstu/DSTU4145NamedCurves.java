/*
 * Keeps three lookup tables for the named DSTU 4145 curves, all filled once by the static block:
 * OID to domain parameters, name to OID, and OID to name. Each of the ten signature parameter sets
 * is registered under two OIDs, an le one and a dstu one, and each of the ten DH parameter sets is
 * registered under a single OID. Lookups by OID or by name hand back a new DSTUSignParams built
 * from the table entry. They return null when the entry is missing or is not a signature set.
 * convert_to_named_curve_index works the other way, matching explicit parameters against indexes 0
 * to 9 by field, base point and base point order.
 */
package ply.bouncycastle.asn1.dstu;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUSignParams;

import java.util.Enumeration;
import java.util.Hashtable;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.DERObjectIdentifier;

/**
 * класс, хранящий именованные кривые
 */
public class DSTU4145NamedCurves
{
    /**
     * Maps each name to its OID. It holds 30 entries, whose keys are the same strings stored as
     * values in names, and its key set is what getNames enumerates.
     */
    static final Hashtable<String, DERObjectIdentifier> objIds = new Hashtable<String, DERObjectIdentifier>();
    /**
     * Maps each OID to its parameters. It holds both DSTUSignParams and DSTUDHDomainParams values,
     * so readers check the type before casting.
     */
    static final Hashtable<DERObjectIdentifier, DSTUDomainParams> params = new Hashtable<DERObjectIdentifier, DSTUDomainParams>();
    /**
     * The reverse of objIds, mapping each OID to its name; getName reads it.
     */
    static final Hashtable<ASN1ObjectIdentifier, String> names = new Hashtable<ASN1ObjectIdentifier, String>();

    /**
     * Runs once when the class is loaded, and nothing in this class writes to the three tables
     * afterwards.
     */
    static
    {
        //известные кривые
        DSTUSignParams pars;
        pars = DSTUSignParams.getNamedInstance(0);
        // The le and dstu OIDs of each index map to the same stored object, so both OIDs yield
        // equal parameters.
        params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_163, pars);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_163, pars);

        pars = DSTUSignParams.getNamedInstance(1);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_167, pars);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_167, pars);

        pars = DSTUSignParams.getNamedInstance(2);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_173, pars);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_173, pars);

        pars = DSTUSignParams.getNamedInstance(3);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_179, pars);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_179, pars);
        
        pars = DSTUSignParams.getNamedInstance(4);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_191, pars);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_191, pars);
        
        pars = DSTUSignParams.getNamedInstance(5);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_233, pars);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_233, pars);
        
        pars = DSTUSignParams.getNamedInstance(6);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_257, pars);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_257, pars);
        
        pars = DSTUSignParams.getNamedInstance(7);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_307, pars);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_307, pars);
        
        pars = DSTUSignParams.getNamedInstance(8);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_367, pars);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_367, pars);
        
        pars = DSTUSignParams.getNamedInstance(9);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_431, pars);
        params.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_431, pars);

        //параметры для согласования ключей DH
        DSTUDHDomainParams dhPars;
        // DH entries share the params table with the signature sets but use OIDs of their own. DH
        // index n pairs with the same size suffix as signature index n above, for example index 0
        // with the 163 OIDs.
        dhPars = DSTUDHDomainParams.getNamedInstance(0);
        params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_163, dhPars);

        dhPars = DSTUDHDomainParams.getNamedInstance(1);
        params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_167, dhPars);
        
        dhPars = DSTUDHDomainParams.getNamedInstance(2);
        params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_173, dhPars);
        
        dhPars = DSTUDHDomainParams.getNamedInstance(3);
        params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_179, dhPars);
        
        dhPars = DSTUDHDomainParams.getNamedInstance(4);
        params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_191, dhPars);
        
        dhPars = DSTUDHDomainParams.getNamedInstance(5);
        params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_233, dhPars);
        
        dhPars = DSTUDHDomainParams.getNamedInstance(6);
        params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_257, dhPars);
        
        dhPars = DSTUDHDomainParams.getNamedInstance(7);
        params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_307, dhPars);
        
        dhPars = DSTUDHDomainParams.getNamedInstance(8);
        params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_367, dhPars);
        
        dhPars = DSTUDHDomainParams.getNamedInstance(9);
        params.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_431, dhPars);

        //OIDs
        objIds.put("dstu4145_pb_dstu_nc_163", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_163);
        objIds.put("dstu4145_pb_dstu_nc_167", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_167);
        objIds.put("dstu4145_pb_dstu_nc_173", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_173);
        objIds.put("dstu4145_pb_dstu_nc_179", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_179);
        objIds.put("dstu4145_pb_dstu_nc_191", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_191);
        objIds.put("dstu4145_pb_dstu_nc_233", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_233);
        objIds.put("dstu4145_pb_dstu_nc_257", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_257);
        objIds.put("dstu4145_pb_dstu_nc_307", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_307);
        objIds.put("dstu4145_pb_dstu_nc_367", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_367);
        objIds.put("dstu4145_pb_dstu_nc_431", DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_431);
        
        // Every name is the OID constant's name as a string, so getOID(name) and getName(oid) are
        // inverses across all 30 entries.
        objIds.put("dstu4145_pb_le_nc_163", DSTUObjectIdentifiers.dstu4145_pb_le_nc_163);
        objIds.put("dstu4145_pb_le_nc_167", DSTUObjectIdentifiers.dstu4145_pb_le_nc_167);
        objIds.put("dstu4145_pb_le_nc_173", DSTUObjectIdentifiers.dstu4145_pb_le_nc_173);
        objIds.put("dstu4145_pb_le_nc_179", DSTUObjectIdentifiers.dstu4145_pb_le_nc_179);
        objIds.put("dstu4145_pb_le_nc_191", DSTUObjectIdentifiers.dstu4145_pb_le_nc_191);
        objIds.put("dstu4145_pb_le_nc_233", DSTUObjectIdentifiers.dstu4145_pb_le_nc_233);
        objIds.put("dstu4145_pb_le_nc_257", DSTUObjectIdentifiers.dstu4145_pb_le_nc_257);
        objIds.put("dstu4145_pb_le_nc_307", DSTUObjectIdentifiers.dstu4145_pb_le_nc_307);
        objIds.put("dstu4145_pb_le_nc_367", DSTUObjectIdentifiers.dstu4145_pb_le_nc_367);
        objIds.put("dstu4145_pb_le_nc_431", DSTUObjectIdentifiers.dstu4145_pb_le_nc_431);

        // DH names also appear in getNames, but getByName returns null for any of them whose
        // stored entry is not a DSTUSignParams.
        objIds.put("dstu_dh_pb_nc_163", DSTUObjectIdentifiers.dstu_dh_pb_nc_163);
        objIds.put("dstu_dh_pb_nc_167", DSTUObjectIdentifiers.dstu_dh_pb_nc_167);
        objIds.put("dstu_dh_pb_nc_173", DSTUObjectIdentifiers.dstu_dh_pb_nc_173);
        objIds.put("dstu_dh_pb_nc_179", DSTUObjectIdentifiers.dstu_dh_pb_nc_179);
        objIds.put("dstu_dh_pb_nc_191", DSTUObjectIdentifiers.dstu_dh_pb_nc_191);
        objIds.put("dstu_dh_pb_nc_233", DSTUObjectIdentifiers.dstu_dh_pb_nc_233);
        objIds.put("dstu_dh_pb_nc_257", DSTUObjectIdentifiers.dstu_dh_pb_nc_257);
        objIds.put("dstu_dh_pb_nc_307", DSTUObjectIdentifiers.dstu_dh_pb_nc_307);
        objIds.put("dstu_dh_pb_nc_367", DSTUObjectIdentifiers.dstu_dh_pb_nc_367);
        objIds.put("dstu_dh_pb_nc_431", DSTUObjectIdentifiers.dstu_dh_pb_nc_431);
        
        //names
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_163, "dstu4145_pb_dstu_nc_163");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_167, "dstu4145_pb_dstu_nc_167");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_173, "dstu4145_pb_dstu_nc_173");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_179, "dstu4145_pb_dstu_nc_179");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_191, "dstu4145_pb_dstu_nc_191");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_233, "dstu4145_pb_dstu_nc_233");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_257, "dstu4145_pb_dstu_nc_257");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_307, "dstu4145_pb_dstu_nc_307");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_367, "dstu4145_pb_dstu_nc_367");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_dstu_nc_431, "dstu4145_pb_dstu_nc_431");
        
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_163, "dstu4145_pb_le_nc_163");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_167, "dstu4145_pb_le_nc_167");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_173, "dstu4145_pb_le_nc_173");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_179, "dstu4145_pb_le_nc_179");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_191, "dstu4145_pb_le_nc_191");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_233, "dstu4145_pb_le_nc_233");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_257, "dstu4145_pb_le_nc_257");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_307, "dstu4145_pb_le_nc_307");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_367, "dstu4145_pb_le_nc_367");
        names.put(DSTUObjectIdentifiers.dstu4145_pb_le_nc_431, "dstu4145_pb_le_nc_431");

        names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_163, "dstu_dh_pb_nc_163");
        names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_167, "dstu_dh_pb_nc_167");
        names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_173, "dstu_dh_pb_nc_173");
        names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_179, "dstu_dh_pb_nc_179");
        names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_191, "dstu_dh_pb_nc_191");
        names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_233, "dstu_dh_pb_nc_233");
        names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_257, "dstu_dh_pb_nc_257");
        names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_307, "dstu_dh_pb_nc_307");
        names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_367, "dstu_dh_pb_nc_367");
        names.put(DSTUObjectIdentifiers.dstu_dh_pb_nc_431, "dstu_dh_pb_nc_431");
        
    }

    /**
     * получить именованную кривую по объектному идентификатору
     * @param oid - объектный идентификатор
     * @return параметры кривой (копия), или null, если кривой с таким объектным идентификатором не обнаружено
     */
    public static DSTUSignParams getByOID(DERObjectIdentifier oid)
    {
        // A null oid throws NullPointerException from Hashtable.get. For example, the le and dstu
        // OIDs for 163 both find the index 0 entry. An unknown OID gives null here, instanceof is
        // false for null, and the method ends by returning null.
        DSTUDomainParams found = params.get(oid);
        // Any stored value that is not a DSTUSignParams is treated as absent, the same as an
        // unknown OID.
        DSTUSignParams alg_params = (found instanceof DSTUSignParams) ? (DSTUSignParams)found : null;
        // The caller gets a new object made with the copy constructor, never the stored table
        // value itself.
        if (alg_params != null)
            return new DSTUSignParams(alg_params);//возвращаем копию
        return null;
    }

    /**
     * получить список всех имеющихся именованных кривых
     * @return перечисление всех имен
     */
    public static Enumeration<String> getNames()
    {
        // Enumerates all 30 keys of objIds, DH names included, in whatever order the Hashtable
        // yields them.
        return objIds.keys();
    }

    /**
     * получить именованную кривую по имени
     * @param name - имя
     * @return параметры кривой  (копия), или null, если кривой с таким именем не обнаружено
     */
    public static DSTUSignParams getByName(String name)
    {
        // A null name throws NullPointerException from Hashtable.get. An unknown name gives a null
        // oid, and the method returns null.
        DERObjectIdentifier oid = objIds.get(name);
        // Applies the same type check as getByOID but looks the OID up twice instead of keeping
        // the entry.
        if (oid != null && params.get(oid) instanceof DSTUSignParams)
            return new DSTUSignParams((DSTUSignParams)params.get(oid));//возвращаем копию
        return null;
    }

    /**
     * получить строковое имя именованной кривой
     * @param oid - OID кривой
     * @return имя кривой, либо null, если кривой не найдено
     */
    public static String getName(DERObjectIdentifier oid)
    {
        // Answers for all three groups of OIDs, including DH, because names holds every registered
        // OID.
        return names.get(oid);
    }

    /**
     * получить объектный идентификатор именованной кривой
     * @param name - имя
     * @return объектный идентификатор или null, если кривая не найдена
     */
    public static DERObjectIdentifier getOID(String name)
    {
        // Needs an exact, case-sensitive match on the constant name, for example
        // "dstu_dh_pb_nc_163".
        return objIds.get(name);
    }
    
    /**
     * получить объектный идентификатор именованной кривой по ее порядковому номеру
     * @param named_curve_index - порядковый номер именованной кривой
     * @return объектный идентификатор именованной кривой
     */
    public static DERObjectIdentifier getOID(int named_curve_index)
    {
        // Only le OIDs are produced, so an index from convert_to_named_curve_index maps back to
        // the le variant, for example 5 to dstu4145_pb_le_nc_233.
        switch (named_curve_index)
        {
            // Any value outside 0 to 9 throws here, including the -1 that
            // convert_to_named_curve_index returns for no match.
            default: throw new IllegalArgumentException("недопустимый номер именованой кривой: " + named_curve_index);

            case 0: return DSTUObjectIdentifiers.dstu4145_pb_le_nc_163;
            case 1: return DSTUObjectIdentifiers.dstu4145_pb_le_nc_167;
            case 2: return DSTUObjectIdentifiers.dstu4145_pb_le_nc_173;
            case 3: return DSTUObjectIdentifiers.dstu4145_pb_le_nc_179;
            case 4: return DSTUObjectIdentifiers.dstu4145_pb_le_nc_191;
            case 5: return DSTUObjectIdentifiers.dstu4145_pb_le_nc_233;
            case 6: return DSTUObjectIdentifiers.dstu4145_pb_le_nc_257;
            case 7: return DSTUObjectIdentifiers.dstu4145_pb_le_nc_307;
            case 8: return DSTUObjectIdentifiers.dstu4145_pb_le_nc_367;
            case 9: return DSTUObjectIdentifiers.dstu4145_pb_le_nc_431;
        }
    }
    
    /**
     * Compares only the field, the base point and the base point order; the curve coefficients are
     * not looked at.
     */
    private static boolean equals_domain_params(DSTUDomainParams left, DSTUDomainParams right)
    {
        // Both arguments must be non-null, since getField is called on each without a check.
        if (!left.getField().equals(right.getField()))
            return false;
        
        // If exactly one side lacks a base point, the two sets do not match.
        if ((left.getBasePointEC() == null) && (right.getBasePointEC() != null) ||
            (left.getBasePointEC() != null) && (right.getBasePointEC() == null))
            return false;
        
        // When both sides lack a base point, the else branch also returns false, so parameters
        // without a base point never match any named curve.
        if (left.getBasePointEC() != null)
        {
            if (left.getBasePointEC().equals(right.getBasePointEC()))
            {
                // Base points that are equal but have different orders still fail to match.
                if (left.getBasePointOrder().compareTo(right.getBasePointOrder()) != 0)
                    return false;
            } 
            else
                return false;
        }
        else
            return false;//без базовой точки параметры не считаются совпадающими
        
        return true;
    }
    
    
    /**
     * конвертировать явно заданные параметры алгоритма в номер соответствующей именованной кривой (или -1, если
     * параметры не соответствуют именованной кривой)
     * @param params - явно заданные параметры алгоритма ДСТУ 4145
     * @return порядковый номер именованой кривой
     */
    public static int convert_to_named_curve_index(DSTUSignParams params)
    {
        // Tries indexes 0 to 9 in order and returns the first match, fetching a fresh named
        // instance on each pass. For example, explicit parameters with index 3's field, base point
        // and order return 3.
        for (int index = 0; index <= 9; index++)
        {
            DSTUSignParams named_params = DSTUSignParams.getNamedInstance(index);
            
            if (equals_domain_params(params, named_params))
                return index;
        }
        
        // -1 means no named curve matched; passing it to getOID(int) throws
        // IllegalArgumentException.
        return -1;
    }
}
