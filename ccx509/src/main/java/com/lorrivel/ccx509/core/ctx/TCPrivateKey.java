/*
 * Holds one private key entry of a key container, with its optional domain params, key identifier
 * and public key. It reads or writes the entry as a flag byte followed by the fields that byte
 * announces. The public constructors build an entry from DSTU key objects and set flags according
 * to which arguments are non-null. getInstance parses a stream and passes the flags to the
 * protected constructors, which rebuild the key type from them. getInstance and write visit the
 * fields in the same order (flags, private key, params, ID, public key, extra pars) and feed each
 * one into the shared CryptoState, so the two methods must stay in step.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUDHPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUDHPublicKey;
import com.lorrivel.DSTU4145Core.DSTUPrivateKey;
import com.lorrivel.DSTU4145Core.DSTUPublicKey;
import com.lorrivel.ccx509.CCX509RuntimeException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

/**
 * This class implements DL-container (<code>TDLPrivateKey</code>)
 * private key data format.
 *
 * @see DSTUPrivateKey
 * @see DSTUDHPrivateKey
 */
public class TCPrivateKey
{
    /**
     * Bit values of the flag byte. write emits only the low eight bits of flags, and all six bits
     * listed here fit there, since their sum is 207.
     */
    public static final int bpkfHasParams = 1;
    public static final int bpkfHasID = 2;
    public static final int bpkfSavePublicKey = 4;
    public static final int bpkfUseForEncode = 8;
    public static final int bpkfEncrypted = 128;
    public static final int bpkfHaseAddPars = 64;

    private int flags;
    private DataBuffer priKey;
    private BaseDomainParams params;
    private TCIdentifier id;
    private DataBuffer pubKey;

    public enum KeyType
    {
        SIGNATURE,
        KEYAGREEMENT,
        OLD_DH
    }
    /**
     * Fixed at construction. For keys read from a stream it is derived from bpkfUseForEncode and
     * the params algorithm rather than stored.
     */
    private final KeyType keyType;

    /**
     * Extra fields that are read and written only when bpkfHaseAddPars is set; otherwise they stay
     * zero.
     */
    private short tcAddKeyType;
    private int tcAddFlags;


    public TCPrivateKey(
        KeyIdentifier subjectKeyID,
        TCDSTUDomainParams params,
        DSTUPrivateKey priKey,
        DSTUPublicKey  pubKey,
        KeyType        key_type
        )
    {
        flags = 0;

        if (subjectKeyID != null)
        {
            this.id = new TCIdentifier(subjectKeyID);
            flags |= bpkfHasID;
        }

        this.params = params;
        if (params != null)
        { flags |= bpkfHasParams; }

        // priKey must not be null, because its encoding is taken unconditionally.
        this.priKey = new DataBuffer(priKey.getEncoded());

        // If public key is defined - add it to CTX
        if (pubKey != null)
        {
            byte[] pubkey_bytes = pubKey.getEncoded();
            this.pubKey = new DataBuffer(pubkey_bytes);
            flags |= bpkfSavePublicKey;
        }

        // Keys built here are always flagged encrypted, so write emits the private key through
        // writeSmallEncrypted.
        flags |= bpkfEncrypted;

        // A key-agreement key is marked for encoding, so the reader tells it from a signature key
        // by this flag and the algorithm of its params.
        if (key_type == KeyType.KEYAGREEMENT)
        { flags |= bpkfUseForEncode; }
        this.keyType = key_type;
    }

    public TCPrivateKey(
        KeyIdentifier subjectKeyID,
        TCDSTUDomainParams params,
        DSTUPrivateKey priKey,
        KeyType        key_type
        )
    {
        this(subjectKeyID, params, priKey, null, key_type);
    }

    public TCPrivateKey(
        KeyIdentifier subjectKeyID,
        TCDSTUDomainParams params,
        DSTUDHPrivateKey priKey,
        DSTUDHPublicKey pubKey
        )
    {
        flags = 0;

        if (subjectKeyID != null)
        {
            this.id = new TCIdentifier(subjectKeyID);
            flags |= bpkfHasID;
        }

        this.params = params;
        if (params != null)
           { flags |= bpkfHasParams; }

        this.priKey = new DataBuffer(priKey.getEncoded());

        if (pubKey != null)
        {
            this.pubKey = new DataBuffer(pubKey.getEncoded());
            flags |= bpkfSavePublicKey;
        }

        // Every DH key built here is marked for encoding. No params algorithm is consulted, so
        // keyType is set directly to OLD_DH.
        flags |= bpkfUseForEncode;
        flags |= bpkfEncrypted;

        this.keyType = KeyType.OLD_DH;
    }


    public TCPrivateKey(
        KeyIdentifier subjectKeyID,
        TCDSTUDomainParams params,
        DSTUDHPrivateKey priKey
        )
    {
        this(subjectKeyID, params, priKey, null);
    }


    protected int getFlags()
    { return flags; }


    protected void setFlags(
        int flags
        )
    { this.flags = flags; }


    /**
     * Builds a fresh KeyIdentifier from the stored identifier bytes on each call, or returns null
     * when no ID was given or read.
     */
    public KeyIdentifier getId()
    {
        if (id != null)
          { return new KeyIdentifier(id.getBytes()); }
        else
          { return null; }
    }


    public BaseDomainParams getParams()
    { return params; }


    /**
     * Changes only the field and leaves flags as they were, so hasParams and write keep following
     * the bpkfHasParams bit; setFlags must be used to keep the bits and the fields in step.
     */
    public void setParams(
        BaseDomainParams params
        )
    { this.params = params; }


    public DataBuffer getPriKey()
    { return priKey; }


    public void setPriKey(
        DataBuffer priKey
        )
    { this.priKey = priKey; }


    public DataBuffer getPubKey()
    { return pubKey; }


    public void setPubKey(
        DataBuffer pubKey
        )
    { this.pubKey = pubKey; }


    /**
     * Answers from the flag bit, not from whether params is null.
     */
    public boolean hasParams()
    {
        if ((flags & bpkfHasParams) != 0)
          { return true; }
        else
          { return false; }
    }


    public boolean hasID()
    {
        if ((flags & bpkfHasID) != 0)
            { return true; }
        else
            { return false; }
    }


    public boolean hasPublicKey()
    {
        if ((flags & bpkfSavePublicKey) != 0)
          { return true; }
        else
          { return false; }
    }


    /**
     * True only for OLD_DH. A KEYAGREEMENT key answers false here even though it carries
     * bpkfUseForEncode.
     */
    public boolean forEncryption()
    {
        if (keyType == KeyType.OLD_DH)
          { return true; }
        else
          { return false; }
    }


    public boolean forSigning()
    {
        if (keyType == KeyType.SIGNATURE)
          { return true; }
        else
          { return false; }
    }


    public boolean forKeyAgreement()
    {
        if (keyType == KeyType.KEYAGREEMENT)
          { return true; }
        else
          { return false; }
    }


    public KeyType getKeyType()
    { return keyType; }


    /**
     * Clears bpkfHaseAddPars so that write will not emit extra pars this entry does not have.
     */
    protected TCPrivateKey(
        int      flags,
        DataBuffer priKey,
        BaseDomainParams params,
        TCIdentifier id,
        DataBuffer pubKey
        )
    { this(flags & (~bpkfHaseAddPars), priKey, params, id, pubKey, (short)0, 0); }


    protected TCPrivateKey(
        int      flags,
        DataBuffer priKey,
        BaseDomainParams params,
        TCIdentifier id,
        DataBuffer pubKey,
        short tcAddKeyType,
        int tcAddFlags
        )
    {
        this.flags = flags;
        this.priKey = priKey;
        this.params = params;
        this.id = id;
        this.pubKey = pubKey;
        this.tcAddKeyType = tcAddKeyType;
        this.tcAddFlags = tcAddFlags;
        // Without bpkfUseForEncode the key is taken as a signature key whatever its params. For
        // example, flags 0x83 (encrypted, ID, params) give SIGNATURE.
        if ((flags & bpkfUseForEncode) == 0)
        {
          keyType = KeyType.SIGNATURE;
        }
        else
        {
          // An encode key with no params is taken as OLD_DH; with params, the algorithm code picks
          // the type. For example, flags 0x89 with algorithm 1024 give KEYAGREEMENT, and any code
          // other than 1024 or 1152 throws CCX509RuntimeException.
          if (params == null)
            { keyType = KeyType.OLD_DH; }
          else
          {
            switch (params.getAlgorithm())
            {
                case 1024:
                    this.keyType = KeyType.KEYAGREEMENT;
                    break;

                case 1152:
                    this.keyType = KeyType.OLD_DH;
                    break;
                default:
                    throw new CCX509RuntimeException(
                        MessageFormat.format(
                            "Неизвестный алгоритм криптопараметров: {0,number}.",
                            params.getAlgorithm()));
            }
          }
        }
    }


    public static final TCPrivateKey getInstance(
        InputStream is,
        CryptoState state
        ) throws IOException
    {
        // Read flags
        int flags = CtxUtils.readByte(is) & 0xFF;

        // The state is fed the flags with bpkfEncrypted cleared, so it sees the same value whether
        // or not the private key is encrypted; write does the same. state may be null here.
        if (state != null)
        { state.update(flags & (~bpkfEncrypted)); }

        // Read Prikey field
        DataBuffer priKey;

        // The encrypted bit picks the reader for the private key. The remaining fields are read
        // plainly, each only when its flag is set, in the fixed order write uses.
        if ((flags & bpkfEncrypted) != 0)
          { priKey = DataBuffer.readSmallEncrypted(is, state); }
        else
          { priKey = DataBuffer.readSmall(is, state); }

        // Read public key parameters
        BaseDomainParams params = null;

        if ((flags & bpkfHasParams) != 0)
          { params = BaseDomainParams.getInstance(is, state, false); }

        // Read ID
        TCIdentifier id = null;

        if ((flags & bpkfHasID) != 0)
          { id = TCIdentifier.read(is, state); }

        // Read public key
        DataBuffer pubKey = null;

        if ((flags & bpkfSavePublicKey) != 0)
          { pubKey = DataBuffer.readSmall(is, state); }

        // The extra pars come last and are read directly with CtxUtils, then fed to state as a
        // short and an int. The seven-argument constructor keeps the flags unchanged, so write
        // emits them again.
        if ((flags & bpkfHaseAddPars) != 0)
        {
            short tcAddKeyType = (short) CtxUtils.readShort(is);
            int tcAddFlags = CtxUtils.readInt(is);

            if (state != null)
            { state.updateShort(tcAddKeyType); state.updateInt(tcAddFlags); }

            return new TCPrivateKey(flags, priKey, params, id, pubKey, tcAddKeyType, tcAddFlags);
        }
        else
            { return new TCPrivateKey(flags, priKey, params, id, pubKey); }
    }


    /**
     * Mirrors getInstance field by field. Unlike getInstance, state must not be null here, since
     * it is updated before any check. Each flagged field must also be non-null, or writing it
     * fails.
     */
    public void write(
        OutputStream os,
        CryptoState state
        ) throws IOException
    {
        // Flags
        os.write(flags);
        state.update(flags & (~bpkfEncrypted));

        // PriKey
        if ((flags & bpkfEncrypted) != 0)
          { priKey.writeSmallEncrypted(os, state); }
        else
          { priKey.writeSmall(os, state); }

        // Param (if present)
        if ((flags & bpkfHasParams) != 0)
          { params.write(os, state, false); }

        // ID (if present)
        if ((flags & bpkfHasID) != 0)
          { id.write(os, state); }

        // Pub key (if present)
        if ((flags & bpkfSavePublicKey) != 0)
          { pubKey.writeSmall(os, state); }

        // Written with CtxUtils in the same short-then-int order that getInstance reads.
        if ((flags & bpkfHaseAddPars) != 0)
        {
            CtxUtils.writeShort(os, tcAddKeyType);
            CtxUtils.writeInt(os, tcAddFlags);
            if (state != null)
            { state.updateShort(tcAddKeyType); state.updateInt(tcAddFlags); }
        }
    }
}
