package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

/**************************************************************************
 * <p>Зберігає відкритий ключ та його ідентифікатор.</p>
 **************************************************************************/
public class PublicKeyWithKeyId
{
    /*
     * Відкритий ключ.
     */
    protected final DSTUPublicKey pubKey;
    
    /*
     * Ідентифікатор.
     */
    protected final KeyIdentifier keyId;

    /**********************************************************************
     * <p>ctor.</p>
     *
     * @param pubKey відкритий ключ.
     * @param keyId ідентифікатор.
     **********************************************************************/
    public PublicKeyWithKeyId(DSTUPublicKey pubKey, KeyIdentifier keyId)
    {
        // Both values are stored as given, with no null check and no check that the identifier
        // belongs to the key.
        this.pubKey = pubKey;
        this.keyId = keyId;
    }

    /**********************************************************************
     * <p>Повертає відкритий ключ підпису.</p>
     *
     * @return відкритий ключ підпису.
     **********************************************************************/
    public DSTUPublicKey getPubKey()
    {
        // Returns the same reference that was passed to the constructor.
        return pubKey;
    }

    /**********************************************************************
     * <p>Повертає ідентифікатор ключа.</p>
     *
     * @return ідентифікатор ключа.
     **********************************************************************/
    public KeyIdentifier getKeyId()
    {
        return keyId;
    }
}
