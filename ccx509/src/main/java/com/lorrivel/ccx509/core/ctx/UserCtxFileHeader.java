/*
 * Reads and writes a fixed header: a magic value, size, object type, flag word, 8-byte owner ID,
 * 8-byte data hash, a stored CRC32 value and a trailing checksum. Both directions run a
 * Crc32Engine seeded with 1 over every field in stream order. The reader recomputes the value the
 * writer stored and rejects the header on a mismatch. The flag word's bits are tested by the has
 * methods and changed by the flag setters.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509InvalidKeyContainerException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class implements user context file structure
 */
public class UserCtxFileHeader
{
    public static final int MAGIC = 0x43554B43;
    /**
     * Equals the 36 bytes that write emits: 4+2+2+4+8+8+4+4.
     */
    public static final int DEFAULT_SIZE = 0x24;

    /**
     * Single bits of the flag word, each tested by one of the has methods below.
     */
    public static final int HAS_DEF_SIGN_PARAMS = 0x0001;
    public static final int HAS_DEF_ENCODE_PARAMS = 0x0002;
    public static final int HAS_DEF_SBLOCK = 0x0004;
    public static final int HAS_NEW_KEY_LIST = 0x0008;
    public static final int HAS_ACT_KEY_LIST = 0x0010;
    public static final int HAS_STORAGE_KEY_LIST = 0x0020;
    public static final int HAS_REQUESTS_LIST = 0x0040;
    public static final int HAS_CERT_LIST = 0x0080;
    public static final int HAS_SBLOCK_LIST = 0x0100;
    public static final int HAS_PREV_ENCODE_KEY_LIST = 0x0200;

    private int flags;
    /**
     * Both arrays are read as exactly 8 bytes. write emits them as they are, so only 8-byte arrays
     * keep the layout the reading constructor expects.
     */
    private byte[] ownerId;
    private byte[] dataHash;
    private int encodeKeyCRC32;
    private int objType;


    public boolean hasDefSignParams()
    {
        if ((flags & HAS_DEF_SIGN_PARAMS) != 0)
          { return true; }
        else
          { return false; }
    }


    public boolean hasDefEncodeParams()
    {
        if ((flags & HAS_DEF_ENCODE_PARAMS) != 0)
          { return true; }
        else
          { return false; }
    }


    public boolean hasDefSblock()
    {
        if ((flags & HAS_DEF_SBLOCK) != 0)
          { return true; }
        else
          { return false; }
    }


    public boolean hasNewKeyList()
    {
        if ((flags & HAS_NEW_KEY_LIST) != 0)
          { return true; }
        else
          { return false; }
    }


    public boolean hasActKeyList()
    {
        if ((flags & HAS_ACT_KEY_LIST) != 0)
          { return true; }
        else
          { return false; }
    }


    public boolean hasStorageKeyList()
    {
        if ((flags & HAS_STORAGE_KEY_LIST) != 0)
          { return true; }
        else
          { return false; }
    }


    public boolean hasRequestsList()
    {
        if ((flags & HAS_REQUESTS_LIST) != 0)
          { return true; }
        else
          { return false; }
    }


    public boolean hasCertList()
    {
        if ((flags & HAS_CERT_LIST) != 0)
          { return true; }
        else
          { return false; }
    }


    public boolean hasSblockList()
    {
        if ((flags & HAS_SBLOCK_LIST) != 0)
          { return true; }
        else
          { return false; }
    }

    public boolean hasPrevEncodeKeyList()
    {
        if ((flags & HAS_PREV_ENCODE_KEY_LIST) != 0)
          { return true; }
        else
          { return false; }
    }


    /**
     * Leaves dataHash null and encodeKeyCRC32 zero, so setDataHash must be called before write.
     * ownerId must not be null.
     */
    public UserCtxFileHeader(
        KeyIdentifier ownerId
        )
    {
        flags = 0;
        objType = 0;
        this.ownerId = ownerId.getBytes();
    }


    public UserCtxFileHeader(
        InputStream is
        ) throws IOException, CCX509InvalidKeyContainerException
    {
        // Initialize CRC32 procedure
        Crc32Engine crc = new Crc32Engine();
        // The seed of 1 must match the one in write, or stored checksums will not verify.
        crc.setCrc32(1);

        ownerId = new byte[8];
        dataHash = new byte[8];

        // Read the header fields
        int magic = CtxUtils.readInt(is);
        // The magic value is checked before anything else, so a stream in another format fails
        // here rather than at the checksum.
        if (magic != MAGIC)
          { throw new CCX509InvalidKeyContainerException(
                "Неприпустимий формат ключового контейнера."); }
        crc.update(magic);

        // The size is not checked against DEFAULT_SIZE; it only enters the checksum.
        int size = CtxUtils.readShort(is);
        crc.updateShort(size);

        int objType = CtxUtils.readShort(is);
        crc.updateShort(objType);

        flags = CtxUtils.readInt(is);
        crc.update(flags);

        // A short read of either 8-byte field is treated as a malformed container rather than as
        // end of stream.
        if (is.read(ownerId) != ownerId.length)
          { throw new CCX509InvalidKeyContainerException(
                "Неприпустимий формат ключового контейнера."); }
        crc.update(ownerId);

        if (is.read(dataHash) != dataHash.length)
          { throw new CCX509InvalidKeyContainerException(
                "Неприпустимий формат ключового контейнера."); }
        crc.update(dataHash);

        encodeKeyCRC32 = CtxUtils.readInt(is);
        crc.update(encodeKeyCRC32);

        // Read header CRC (integrity code)
        int crc32 = CtxUtils.readInt(is);
        // The stored value is not fed into the checksum itself. It is compared with the value
        // computed over all preceding fields, and any difference throws.
        if (crc32 != crc.getCrc32())

          { throw new CCX509InvalidKeyContainerException(
                "Порушено цілістність заголовка ключового контейнера."); }
    }


    /**
     * Emits the fields in the order the reading constructor expects. The size is always written as
     * DEFAULT_SIZE.
     */
    public void write(
        OutputStream os
        ) throws IOException
    {
        //Initialize CRC32 procedure
        Crc32Engine crc = new Crc32Engine();
        crc.setCrc32(1);

        // Write raw data and update CRC procedure
        CtxUtils.writeInt(os, MAGIC);
        crc.update(MAGIC);

        CtxUtils.writeShort(os, DEFAULT_SIZE);
        crc.updateShort(DEFAULT_SIZE);

        CtxUtils.writeShort(os, objType);
        crc.updateShort(objType);

        CtxUtils.writeInt(os, flags);
        crc.update(flags);

        os.write(ownerId);
        crc.update(ownerId);

        os.write(dataHash);
        crc.update(dataHash);

        CtxUtils.writeInt(os, encodeKeyCRC32);
        crc.update(encodeKeyCRC32);

        // Write the CRC32
        int crc32 = crc.getCrc32();
        // The checksum is written last and covers all 32 bytes before it.
        CtxUtils.writeInt(os, crc32);
    }


    public byte[] getDataHash()
    { return dataHash; }


    public void setDataHash(
        byte[] dataHash
        )
    { this.dataHash = dataHash; }


    public int getEncodeKeyCRC32()
    { return encodeKeyCRC32; }


    public void setEncodeKeyCRC32(
        int encodeKeyCRC32
        )
    { this.encodeKeyCRC32 = encodeKeyCRC32; }


    public int getFlags()
    { return flags; }


    public void setFlags(
        int flags
        )
    { this.flags = flags; }

        /**
         * Clears every bit set in the mask, as clear_flag does, and leaves the other bits alone.
         */
        public void clear_flags(
    	int flags
    	) {
    		this.flags &= (~flags);
    	}

        /**
         * Sets bits without touching the others. For example, set_flag(HAS_CERT_LIST) on flags
         * 0x0008 gives 0x0088.
         */
        public void set_flag(
            int flag) {
                flags |= flag;
        }

        public void clear_flag(
            int flag) {
                flags &= (~flag);
        }

    public byte[] getOwnerId()
    { return ownerId; }


    public void setOwnerId(
        byte[] ownerId
        )
    { this.ownerId = ownerId; }
}
