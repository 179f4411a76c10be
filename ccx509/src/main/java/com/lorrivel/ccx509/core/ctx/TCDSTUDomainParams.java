/*
 * Holds DSTU 4145 domain parameters in the form a key container stores them, and reads or writes
 * that form through a CryptoState. A parameter set is either a named curve, kept only as an index
 * encoded into the flags, or an explicit curve. An explicit curve is stored as field polynomial m,
 * k1, k2, k3, coefficient A, coefficient B, base point order n and an optional encoded base point.
 * The stream constructor and write both check flag 0x410 (together with the named-curve test) for
 * the explicit fields and flag 0x420 for the base point, and handle these sections after the base
 * class part in the same order. The getters rebuild library objects from the stored numbers and
 * bytes, and equals compares against DSTUSignParams.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.DSTU4145Core.DSTUDHDomainParams;
import com.lorrivel.DSTU4145Core.DSTUDomainParams;
import com.lorrivel.DSTU4145Core.DSTUField;
import com.lorrivel.DSTU4145Core.DSTUInvalidPolyException;
import com.lorrivel.DSTU4145Core.DSTUPoint;
import com.lorrivel.DSTU4145Core.DSTUSignParams;
import com.lorrivel.ccx509.core.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

public class TCDSTUDomainParams extends BaseDomainParams
{
    private int polyM;   // m.
    private int polyK1;  // k1.
    private int polyK2;  // k2.
    private int polyK3;  // k3.
    private int curveA;  // a.
    private DataBuffer curveB;        // b.
    private DataBuffer BasePointOrder;  // n.
    private DataBuffer BasePoint;
    
    public DSTUField getField()
        throws DSTUInvalidPolyException
    {
        // Both bits of 0x410 must be set; otherwise, as for a named curve, there are no stored
        // polynomial values and null is returned.
        if ((flags & 0x410) == 0x410)
        {
            // The DSTUField constructor receives the exponents in the order k3, k2, k1.
            return new DSTUField(polyM, polyK3, polyK2, polyK1, false);
        }
        
        return null;
    }
    
    public BigInteger getA()
    {
        // A is kept as a plain int, unlike B and n, which are kept as byte buffers.
        return BigInteger.valueOf(curveA);
    }
    
    public BigInteger getB()
    {
        // B is rebuilt from the bytes produced by Utils.BigIntegerToBigBytes in the constructors
        // or read from the stream; when curveB was never set, as for a named curve, this throws
        // NullPointerException.
        return Utils.bytesToBigInteger(this.curveB.getData(), 0, -1);
    }

    public BigInteger getBasePointOrder()
    {
        return Utils.bytesToBigInteger(this.BasePointOrder.getData(), 0, -1);
    }
    
    public DSTUPoint getBP()
    {
    	// The base point is optional; null here means no base point section was constructed or
    	// read.
    	if (this.BasePoint == null)
    		return null;
    	
        BigInteger bnBP = Utils.bytesToBigInteger(this.BasePoint.getData(), 0, -1);
        // The stored bytes are taken as one integer and passed with null as the second argument.
        DSTUPoint bp = new DSTUPoint(bnBP, null);
        return bp;
    }
    
    public byte[] getBPbytes()
    {
    	if (this.BasePoint == null)
    		return null;
    	
        // Returns the stored encoding as DataBuffer.getData gives it, without building a point.
        return this.BasePoint.getData();
    }
    
    public boolean equals(DSTUSignParams right)
    {
        // Перевіряємо, чи параметри містять тільки назву кривої.
        if (curveIsNamed() && right.isNamedCurve())
        {
            // Порівнюємо назви кривих.
            if (getNamedCurveIndex() == right.getNamedCurveIndex())
            {
                // Two named parameter sets match exactly when their curve indexes are equal.
                return true;
            }
            
            return false;
        }
        
        // Параметри є незначущими, якщо присутня назва кривої.
        // Порівнюємо дані кривих.
        if (!curveIsNamed() && !right.isNamedCurve())
        {
            // Порівнюємо коефіцієнти параметрів.
            if (this.getA().compareTo(right.getA()) != 0) return false;
            // A and B are compared numerically, so leading zero bytes in the stored B make no
            // difference.
            if (this.getB().compareTo(right.getB()) != 0) return false;
            
            // Порівнюємо поліноми поля.
            try
            {
                // A field that cannot be built on either side counts as a mismatch; the exception
                // does not propagate.
                if (!this.getField().equals(right.getField())) return false;
            }
            catch (DSTUInvalidPolyException e)
            {
                return false;
            }
            
            // Порівнюємо порядки базових точок.
            if (this.getBasePointOrder().compareTo(right.getBasePointOrder()) != 0)
                return false;
            
            // Перевіряємо наявність в обох контейнерах параметрів підпису
            // точок базові точки і їх порівняння.
            DSTUPoint lbp = this.getBP();
            // Base points are compared only when both sides have one; the right side's point is
            // fetched with getBasePoint(true), the same call the constructor uses when it stores a
            // DSTUSignParams base point.
            if (lbp != null && right.getBasePointEC() != null)
            {
                DSTUPoint rbp = right.getBasePoint(true);
                
                if (!lbp.equals(rbp)) return false;
            }
            else if (lbp != null || right.getBasePointEC() != null)
            {
                // Якщо базова точка в одному з контейнерів відсутня -
                // контейнери не еквівалентні.
                return false;
            }
            
            // All explicit fields agree, and the base point is either equal on both sides or
            // absent on both.
            return true;
        }
    	
    	// One side is named and the other explicit, so they are never equal, even if they describe
    	// the same curve.
    	return false;
    }

    // ctor.
    public TCDSTUDomainParams(TCSblock sblock, DSTUDomainParams params)
    {
        super(null, sblock);
        
        if (params.isNamedCurve())
        {
            // Використовується назва кривої ДСТУ 4145.
            int algo = 0x401 + params.getNamedCurveIndex();
            // For a named curve only the index goes into the flags, as 0x401 plus the index: index
            // 0 gives 0x401 and index 3 gives 0x404. No explicit fields are stored.
            setFlags(getFlags() | algo);
        }
        else
        {
            // For an explicit curve, 0x410 makes write emit, and the stream constructor read, the
            // polynomial, A, B and n.
            setFlags(getFlags() | 0x410);
            
            // Визначаємо поліном кривої.
            DSTUField f = params.getField();
            
            this.polyM = f.getM();
            this.polyK1 = f.getK1();
            this.polyK2 = f.getK2();
            this.polyK3 = f.getK3();
            
            // Значення коефіцієнтів A і B.
            this.curveA = params.getA().intValue();
            // B and n are stored as bytes from Utils.BigIntegerToBigBytes, which getB and
            // getBasePointOrder turn back into numbers.
            this.curveB = new DataBuffer(Utils.BigIntegerToBigBytes(params.getB()));
            
            this.BasePointOrder = new DataBuffer(Utils.BigIntegerToBigBytes(params.getBasePointOrder()));
            
            // Базова точка еліптичної кривої.
            if (params.getBasePointEC() != null)
            {
                // Sign parameters store the point's x coordinate as bytes sized by m; other
                // parameters are taken as DSTUDHDomainParams and store their own encoded base
                // point.
                if (params instanceof DSTUSignParams)
                    BasePoint = new DataBuffer(((DSTUSignParams)params).getBasePoint(true).getXAsBytes(polyM));
                else
                    BasePoint = new DataBuffer(((DSTUDHDomainParams)params).getEncodedBP(true));
                // Flag 0x420 tells write and the stream constructor that a base point section
                // follows.
                setFlags(getFlags() | 0x420);
            }
            else
                BasePoint = null;
            
            setFlags(getFlags() | 0x410);
        }
    }
    
    // ctor.
    public TCDSTUDomainParams(DSTUDomainParams params)
    {
        this(new TCSblock(params.getSblock()), params);
    }

    // ctor.
    public TCDSTUDomainParams(TCSblock sblock,
                              DSTUDHDomainParams params)
    {
        super(null, sblock);
        
        if (params.isNamedCurve())
        {
            // Використовується назва кривої ДСТУ 4145.
            int algo = 0x480 | (params.getNamedCurveIndex() + 1);
            // Here the index is OR-ed into 0x480 after adding one, so index 0 gives 0x481 and
            // index 3 gives 0x484; this differs from the 0x401-based encoding of the other
            // constructor.
            setFlags(getFlags() | algo);
        }
        else
        {
            setFlags(getFlags() | 0x410);
            
            // Визначаємо поліном кривої.
            DSTUField f = params.getField();
            
            this.polyM = f.getM();
            this.polyK1 = f.getK1();
            this.polyK2 = f.getK2();
            this.polyK3 = f.getK3();
            
            // Значення коефіцієнтів A і B.
            this.curveA = params.getA().intValue();
            this.curveB = new DataBuffer(Utils.BigIntegerToBigBytes(params.getB()));
            
            this.BasePointOrder = new DataBuffer(Utils.BigIntegerToBigBytes(params.getBasePointOrder()));
            
            // Базова точка еліптичної кривої.
            if (params.getBasePointEC() != null)
            {                
                // The base point is the parameters' own encoding from getEncodedBP(true).
                BasePoint = new DataBuffer(params.getEncodedBP(true));
                setFlags(getFlags() | 0x420);
            }
            else
                BasePoint = null;
            
            setFlags(getFlags() | 0x410);
        }
    }
    
    public TCDSTUDomainParams(DSTUDHDomainParams params)
    {
        this(new TCSblock(params.getSblock()), params);
    }

    // ctor.
    public TCDSTUDomainParams(InputStream is,
                              CryptoState state,
                              int flags,
                              boolean SblockEncrypted)
           throws IOException
    {
        super(is, state, flags, SblockEncrypted);
        
        // One two-byte buffer is reused for each 16-bit field.
        byte[] buf = new byte[2];
        
        // Читаємо поля неушкодженої частини контейнера.
        if (flagsSet(0x410) && ! curveIsNamed())
        {
            // A short read of any field is reported as a failed container load.
            if (is.read(buf) != buf.length)
                throw new IOException("Помилка завантаження ключового контейнера.");
            
            // Отримуємо змінні.
            state.update(buf);
            // Each 16-bit value is little-endian, with buf[0] as the low byte and buf[1] as the
            // high byte; for example {0x03, 0x01} gives 0x0103 = 259. The raw bytes go through
            // state.update before decoding, matching the state.updateShort call that write makes
            // for the same value.
            this.polyM = ((buf[1] << 8) & 0xff00) | (buf[0] & 0x00ff);
            
            // Отримуємо змінні.
            if (is.read(buf) != buf.length)
                throw new IOException("Помилка завантаження ключового контейнера.");
            
            // Отримуємо змінні.
            state.update(buf);
            this.polyK1 = ((buf[1] << 8) & 0xff00) | (buf[0] & 0x00ff);
            
            // Отримуємо змінні.
            if (is.read(buf) != buf.length)
                throw new IOException("Помилка завантаження ключового контейнера.");
            
            // Отримуємо змінні.
            state.update(buf);
            this.polyK2 = ((buf[1] << 8) & 0xff00) | (buf[0] & 0x00ff);
            
            // Отримуємо змінні.
            if (is.read(buf) != buf.length)
                throw new IOException("Помилка завантаження ключового контейнера.");
            
            // Отримуємо змінні.
            state.update(buf);
            this.polyK3 = ((buf[1] << 8) & 0xff00) | (buf[0] & 0x00ff);
            
            // Отримуємо змінні.
            if (is.read(buf) != buf.length)
                throw new IOException("Помилка завантаження ключового контейнера.");
            
            // Отримуємо змінні.
            state.update(buf);
            this.curveA = ((buf[1] << 8) & 0xff00) | (buf[0] & 0x00ff);
            
            // Зчитуємо рядки малої довжини.
            this.curveB = DataBuffer.readSmall(is, state);
            // B and then n are read as small buffers, in the order write uses.
            this.BasePointOrder = DataBuffer.readSmall(is, state);
        }
        
        // The base point section is read whenever 0x420 is set, independently of the named-curve
        // check.
        if (flagsSet(0x420))
        {
            this.BasePoint = DataBuffer.readSmall(is, state);
        }
    }
    
    @Override
    public void write(OutputStream os, CryptoState state, boolean SblockEncrypted)
        throws IOException
    {
        // The base class part is written first, mirroring the stream constructor, which calls
        // super before it reads these sections.
        super.write(os, state, SblockEncrypted);
        
        // Записуємо секцію полів неушкодженої частини контейнера.
        if (flagsSet(0x410) && ! curveIsNamed())
        {
            // Записуємо змінні.
            CtxUtils.writeShort(os, this.polyM);
            // Each value is written as a short and also fed to state, so the state sees the same
            // sequence that the reader feeds it.
            state.updateShort(this.polyM);
            
            // Записуємо змінні.
            CtxUtils.writeShort(os, this.polyK1);
            state.updateShort(this.polyK1);
            
            // Записуємо змінні.
            CtxUtils.writeShort(os, this.polyK2);
            state.updateShort(this.polyK2);
            
            // Записуємо змінні.
            CtxUtils.writeShort(os, this.polyK3);
            state.updateShort(this.polyK3);
            
            // Записуємо змінні.
            CtxUtils.writeShort(os, this.curveA);
            state.updateShort(this.curveA);
            
            // Записуємо рядки малої довжини.
            this.curveB.writeSmall(os, state);
            this.BasePointOrder.writeSmall(os, state);
        }
        
        if (flagsSet(0x420))
        {
            // BasePoint must be set whenever 0x420 is set; the constructors keep this by setting
            // both together.
            this.BasePoint.writeSmall(os, state);
        }
    }
}
