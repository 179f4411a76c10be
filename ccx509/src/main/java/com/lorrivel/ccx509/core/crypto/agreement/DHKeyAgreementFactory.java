package com.lorrivel.ccx509.core.crypto.agreement;

import java.text.MessageFormat;

import ply.bouncycastle.asn1.ASN1ObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;

/**
 * Фабрика протоколов согласования несекретного общего ключа по цифровой подписи ДСТУ 4145.
 *
 */
public class DHKeyAgreementFactory {


    /**
     * Возвращает объект, соответствующий протоколу согласования ключей, идентифицированному идентификатором oid.
     * @param oid идентификатор протокола согласования ключа.
     * @return реализация протокола согласования ключей
     * @throws IllegalArgumentException если oid - неподдерживаемый идентификатор.
     */
    public static DSTUDHKeyAgreement getInstance(ASN1ObjectIdentifier oid) throws IllegalArgumentException
    {
        // Only the two single-pass schemes are recognized, and a null oid throws
        // NullPointerException here. The returned object still needs init with a private key
        // before use.
        if (oid.equals(DSTUObjectIdentifiers.id_dhSinglePass_cofactorDH_gost34311kdf_scheme))
            return new DSTU4145CofactorDHGost34311Kdf();
        else if (oid.equals(DSTUObjectIdentifiers.id_dhSinglePass_stdDH_gost34311kdf_scheme))
            return new DSTU4145StdDHGost34311Kdf();
        else
            throw new IllegalArgumentException(MessageFormat.format("Непідтримуваний протокол узгодження ключа {0}.", oid.toString()));
    }

    /**
     * Static factory only, with no instances.
     */
    private DHKeyAgreementFactory(){}
}
