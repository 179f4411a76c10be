package com.lorrivel.ccx509.core.crl;

import ply.bouncycastle.asn1.dstu.DSTUCrl;

/**
 * Интерфейс проверки цифровых подписей списка отозванных сертифкатов.
 */
public interface ICRLVerifier {

    /**
     * Метод проверки цифровой подписи списка отозванных сертификатов.
     *
     * @param crl список отозванных сертификатов
     * @throws com.lorrivel.ccx509.core.crl.CCX509CRLException
     */
    public void verify(DSTUCrl crl) throws CCX509CRLException;
}
