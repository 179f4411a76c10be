/*
 * Holds the raw signature bytes carried in a fixed-size suffix block, and converts between the
 * two. The InputStream constructor checks the magic number, reads a one-byte length and a 128-byte
 * data block, and keeps only the first length bytes. getEncoded writes the same layout back,
 * zero-padding the signature to 128 bytes. getInstance accepts an existing object, a stream or a
 * byte array, and reports format errors as IllegalArgumentException.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.ctx.CtxUtils;
import com.lorrivel.ccx509.core.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

    //Алгоритм записываемого к документу суфикса:
    //
    // Магическое число (4 байта).
    // Байт в виде беззнакового целого: размер последующей подписи (в байтах).
    // Битовый массив фиксированного размера (128 байт) с настоящей подписью.
    // Позади остальной незначимый паддинг.
    public class CCX509SignatureSuffix
    {
        private byte[] signature;
        /**
         * 133 bytes in all; used only as the initial capacity of the output buffer in getEncoded.
         */
        private static final int SUFFIX_SIZE = 4/*magic*/ + 1/*sig length*/ + 128;    //Размер суффикса.
        private static final int csgsMagic = 1397183299;

        protected CCX509SignatureSuffix()
        {
            signature = null;
        }

        /**
         * Skips parsing and the magic and length checks: the given array is stored as is.
         */
        protected static CCX509SignatureSuffix from_signature(byte[] raw_sign)
        {
            CCX509SignatureSuffix suffix = new CCX509SignatureSuffix();
            suffix.signature = raw_sign;
            return suffix;
        }

        public static CCX509SignatureSuffix getInstance(Object o)
        {
            try
            {
                if (o instanceof CCX509SignatureSuffix)
                {
                    return (CCX509SignatureSuffix)o;
                }
                else if (o instanceof InputStream)
                {   //Дополнительно - совпадение по магическим числам будет проверено и если что-то не так будет выброшен IllegalArgumentException.
                    return new CCX509SignatureSuffix((InputStream) o);
                }
                else if (o instanceof byte[])
                {   //Дополнительно - совпадение по магическим числам будет проверено и если что-то не так будет выброшен IllegalArgumentException.
                    InputStream is = new ByteArrayInputStream((byte[]) o);
                    return new CCX509SignatureSuffix(is);
                }
                else
                {
                    throw new IllegalArgumentException("Непідтримуваний об'єкт у фабриці: " + o.getClass().getName());
                }
            }
            catch (CCX509InvalidSignatureFormatException e)
            {
                // The checked format exception is wrapped, so callers of the factory see only an
                // unchecked IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        }

        public CCX509SignatureSuffix(InputStream is) throws CCX509InvalidSignatureFormatException{
            try
            {
                // The first value read must equal csgsMagic; otherwise nothing further is consumed
                // from the stream.
                int magic = CtxUtils.readInt(is);

                if (magic != csgsMagic )
                {
                    throw new CCX509InvalidSignatureFormatException("Відсутня ознака цифрового підпису.");
                }

                int signSize = is.read();

                // Lengths 0 through 128 pass. For example, a length byte of 64 later keeps
                // data[0..63] and drops the remaining 64 padding bytes.
                if (signSize > 128)
                {
                    throw new CCX509InvalidSignatureFormatException("Неприпустима довжина цифрового підпису.");
                }

                byte[] data = new byte[128];
                // The full 128-byte block must arrive in one read call even when the signature is
                // shorter, because the block size does not depend on the length byte.
                if (is.read(data, 0, data.length) != data.length){
                    throw new CCX509InvalidSignatureFormatException("Неприпустимий формат цифрового підпису.");
                }

                signature = new byte[signSize];

                System.arraycopy(data, 0, signature, 0, signSize);
            }
            catch (IOException e)
            {
                throw new CCX509InvalidSignatureFormatException("Неприпустимий формат цифрового підпису.");
            }
        }

        public CCX509SignatureSuffix(byte[] signature) throws CCX509InvalidSignatureFormatException{
            this(new ByteArrayInputStream(signature));
        }

        public byte[] getEncoded(){
            try
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream(SUFFIX_SIZE);

                CtxUtils.writeInt(os, csgsMagic);

                // OutputStream.write(int) writes only the low 8 bits, matching the single length
                // byte the parser reads.
                os.write(signature.length);

                byte[] data = new byte[128];
                Utils.fillArray(data, 0, data.length, (byte)0);
                // For a 64-byte signature the output is 4 magic bytes, the byte 64, 64 signature
                // bytes and 64 zero bytes, 133 bytes in total.
                System.arraycopy(signature, 0, data, 0, signature.length > data.length ? data.length : signature.length);
                os.write(data);

                return os.toByteArray();
            }
            catch (IOException e)
            {
                throw new CCX509RuntimeException("Помилка формування цифрового підпису.", e);
            }
        }

        public byte[] getSignature(){
            return signature;
        }
    }
