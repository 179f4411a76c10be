/*
 * Pairs an S-box, kept as compressed bytes in sbox_buf, with an identifier, and reads or writes
 * them as identifier then data through the shared CryptoState. setSblock derives the identifier
 * from the compressed bytes. getSblock turns the buffer back into a G28147Sblock, returning the
 * default one when the buffer is empty.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.ixrodor.security.G28147Sblock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;

/**
 * This class implements the !SblockStructure structure of the key container.
 */
public class TCSblock
{
    protected TCIdentifier id;
    protected DataBuffer sbox_buf;


    public static G28147Sblock getDefaultSblock()
    {
        G28147Sblock res = new G28147Sblock();
        return res;
    }


    public TCSblock(
        InputStream is,
        CryptoState state,
        boolean encrypted
        ) throws IOException
    {
        // The identifier always comes first. The encrypted argument must match the one used in
        // write, or the data is read with the wrong method.
        id = TCIdentifier.read(is, state);
        if (encrypted)
          { sbox_buf = DataBuffer.readSmallEncrypted(is, state); }
        else
          { sbox_buf = DataBuffer.readSmall(is, state); }
    }


    public void write(
        OutputStream os,
        CryptoState  state,
        boolean encrypted
        ) throws IOException
    {
        id.write(os, state);
        if (encrypted)
          { sbox_buf.writeSmallEncrypted(os, state); }
        else
          { sbox_buf.writeSmall(os, state); }
    }


    public TCSblock(G28147Sblock Sblock)
    { setSblock(Sblock); }


    /**
     * setSblock first sets an id derived from the data; the given id then replaces it.
     */
    public TCSblock(
        G28147Sblock Sblock,
        KeyIdentifier id
        )
    {
        setSblock(Sblock);
        this.id = new TCIdentifier(id);
    }


    /**
     * The empty buffer makes getSblock return the default S-box.
     */
    public TCSblock(
        KeyIdentifier id
        )
    {
        this.id = new TCIdentifier(id);
        this.sbox_buf = new DataBuffer();
    }


    /**
     * A null argument is replaced by a default G28147Sblock, so the entry always ends up with data
     * and an id computed from its compressed bytes.
     */
    public void setSblock(G28147Sblock Sblock)
    {
        if (Sblock == null)
          { Sblock = new G28147Sblock(); }

        byte[] bySblock = Sblock.GetSblock();   // get raw S-box data
        byte[] s = G28147Sblock.compress(bySblock);

        this.sbox_buf = new DataBuffer(s);

        this.id = TCIdentifier.createId(s);
     }


    /**
     * Overloads rather than overrides Object.equals. It compares the decoded S-box, which is the
     * default one when the buffer is empty.
     */
    public boolean equals(G28147Sblock right) {
        G28147Sblock left = getSblock();
        if (left.equals(right)){
            return true;
        }
        else{
            return false;
        }
    }


    public G28147Sblock getSblock()
    {
        // Использовать стандартный sbox, если buffer пустой
        if ((sbox_buf == null) || (sbox_buf.data.length == 0))
           { return getDefaultSblock(); }

        // Создать структуру
        G28147Sblock sbox;

        // Malformed buffer data surfaces as an IllegalArgumentException wrapping the
        // InvalidKeyException.
        try
        {
            sbox = new G28147Sblock(sbox_buf.data);
        }
        catch (InvalidKeyException ex)
        {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }

        return sbox;
    }


    /**
     * Returns null for a missing or empty identifier, and otherwise a fresh KeyIdentifier built
     * from its bytes.
     */
    public KeyIdentifier getSblockID()
    {
        if ((id == null) || (id.getBytes().length == 0))
          { return null; }
        else
          { return new KeyIdentifier(id.getBytes()); }
    }
}
