/*
 * Reads, holds and writes the header of a container's algorithm parameters: a 16-bit flag word
 * stored as two bytes, low byte first, optionally followed by an S-block. getInstance reads the
 * two bytes and feeds them to the CryptoState if one is given. It then masks out the algorithm
 * code and picks the class to build, whose stream constructor reads the S-block only when the
 * ciPars_HasSblock bit is set. write emits the same layout in the same order. The flags field is
 * the state that the algorithm, named-curve and S-block queries all decode.
 */
package com.lorrivel.ccx509.core.ctx;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <b>Файл:</b> <code>BaseDomainParams.java</code>
 * 
 * Представление программного компонента <code>BaseDomainParams</code>,
 * содержащего общую информацию о домене и обращение к классам,
 * определяющим детали реализации конкретного алгоритма подписи.
 */
public class BaseDomainParams {
    public static final int ciEncode_alg             = 0x80;
    
    public static final int ciG28147_alg             = 0x180;  

    public static final int ciG34310_alg             = 0x200;

    
	public static final int ci34310_DH_alg           = 0x280;
    
    public static final int ciDSTU4145_alg           = 0x400;

    public static final int ciDSTU_NC_PB_163         = 0x401;
    public static final int ciDSTU_NC_PB_167         = 0x402;
    public static final int ciDSTU_NC_PB_173         = 0x403;
    public static final int ciDSTU_NC_PB_179         = 0x404;
    public static final int ciDSTU_NC_PB_191         = 0x405;
    public static final int ciDSTU_NC_PB_233         = 0x406;
    public static final int ciDSTU_NC_PB_257         = 0x407;
    public static final int ciDSTU_NC_PB_307         = 0x408;
    public static final int ciDSTU_NC_PB_367         = 0x409;
    public static final int ciDSTU_NC_PB_431         = 0x40A;
    public static final int ciDSTU_UseParams         = 0x410;

    public static final int ciDSTU_HasBasePoint      = 0x420;
    public static final int ciDSTU_Unpacked          = 0x440;

    public static final int ciPars_HasSblock         = 0x1000;

    public static final int ciDSTUDH_alg             = 0x480;

    public static final int ciDSTUDH_NC_PB_163       = 0x481;
    public static final int ciDSTUDH_NC_PB_167        = 0x482;
    public static final int ciDSTUDH_NC_PB_173        = 0x483;
    public static final int ciDSTUDH_NC_PB_179        = 0x484;
    public static final int ciDSTUDH_NC_PB_191        = 0x485;
    public static final int ciDSTUDH_NC_PB_233        = 0x486;
    public static final int ciDSTUDH_NC_PB_257        = 0x487;
    public static final int ciDSTUDH_NC_PB_307        = 0x488;
    public static final int ciDSTUDH_NC_PB_367        = 0x489;
    public static final int ciDSTUDH_NC_PB_431        = 0x48A;

    /**
     * Clears the low seven bits and bit 0x1000, leaving the algorithm code. For example, flags
     * 0x1403 give 0x400 and 0x481 gives 0x480, so curve numbers, ciDSTU_UseParams,
     * ciDSTU_HasBasePoint, ciDSTU_Unpacked and the S-block bit never change the dispatch.
     */
    public static final int ciAlgo_Mask              = 0xFFFFEF80;  
    
	/**
	 * When true, getInstance also accepts the algorithm code 0x2400 and parses it as DSTU
	 * parameters; being static, the setting applies to every caller.
	 */
	public static boolean quirksModeEnabled = false;

    public int getAlgorithm(){
        return flags & ciAlgo_Mask;
    }
    // младшие 4 бита флагов - номер именованной кривой (0 - кривая не задана)
    public final boolean curveIsNamed(){
    	// A named curve needs the low four bits nonzero and not both bits of ciDSTU_UseParams;
    	// e.g. 0x403 is named, while 0x413 is not because it carries 0x410.
    	return (( flags&ciDSTU_UseParams )!=ciDSTU_UseParams )&&(( flags&0xf )!=0);
    }
    public final int getNamedCurveIndex(){
    	// Low four bits minus one: 0x401 gives 0 and 0x40A gives 9. With no curve set the result
    	// is -1, so curveIsNamed should be checked first.
    	return ( flags&0xf )-1;
    }

    protected int flags; 
    public final int getFlags(){ return flags; }
    public final void setFlags(int flags) {this.flags = flags;}

    // Идентификатор
    protected TCIdentifier id = null;

    // Структура S-блока шифрования
    protected TCSblock Sblock = null;

    /**
     * True only if every bit of mask is set in flags. A zero mask gives true, and a multi-bit mask
     * such as ciDSTU_UseParams needs both 0x400 and 0x10.
     */
    public final boolean flagsSet( int mask ){
        if( (( flags&mask )==mask) ) return true;
              else return false;
    }

    /**
     * Анализирует значение признака алгоритма в прочитанном массиве данных определяет
     * тип конкретного алгоритма и передает управление конструктору производного класса
     * @param input поток, из которого читаются данные
     */
    public static final BaseDomainParams getInstance(InputStream input, CryptoState crypto, boolean cryptOnCreation )
            throws IOException
    {
        int flags;
        int algo;
        int b1, b2;
        
        // Each byte is masked to 0..255 so sign extension cannot leak into the high bits. The flag
        // word is the first field of the structure, so it is read before anything else.
        b1 = (CtxUtils.readByte(input)&0xff);
        b2 = (CtxUtils.readByte(input)&0xff);
        // Crypto is optional here; when present it sees the two header bytes in stream order
        // before the body constructor reads further.
        if(crypto != null){
            crypto.update((byte)b1);
            crypto.update((byte)b2);
        }
        // Little-endian: bytes 0x03 then 0x14 give flags 0x1403.
        flags = ((b2 << 8)&0xff00)|(b1&0xff);
        algo =  flags&ciAlgo_Mask;
        // Only the 28147, DSTU 4145 and DSTU Diffie-Hellman codes are built. Other defined codes
        // such as ciG34310_alg or ciEncode_alg fall through to the exception, and both DSTU codes
        // build the same class with the full flags.
        switch( algo ){
            case ciG28147_alg:
                return new BaseDomainParams(input,crypto,flags,cryptOnCreation );
            case ciDSTU4145_alg:
                return new TCDSTUDomainParams(input,crypto,flags,cryptOnCreation);
            case ciDSTUDH_alg:    
                return new TCDSTUDomainParams(input,crypto,flags,cryptOnCreation );
        }
        if( quirksModeEnabled && (algo==0x2400 )){
            return new TCDSTUDomainParams( input,crypto,flags,cryptOnCreation );
        }    
        throw new IOException( "Невідомий тип параметрів алгоритму у контейнері: 0x"+Integer.toHexString(algo)+".");
    }

    // запись флагов и S-блока в поток
    public void write(OutputStream os, CryptoState crypto, boolean cryptOnWriting) throws IOException {
    	// Only the low 16 bits of flags are written, low byte first, matching what getInstance
    	// reads; higher bits set through setFlags are dropped.
    	byte     field[] = new byte[2];

        field[0] = (byte)( flags&0xFF );
        field[1] = (byte)( (flags>>>8)&0xFF );
        os.write( field );
        // Unlike getInstance, this method needs a non-null crypto, and it is updated with the
        // header bytes before the S-block writes its own data.
        crypto.update( field );
        // Sblock must be non-null whenever ciPars_HasSblock is set; both constructors set the two
        // together.
        if(( flags&ciPars_HasSblock )!=0 ) Sblock.write( os,crypto,cryptOnWriting );
    }

    public BaseDomainParams(byte[] ID, TCSblock sBlock) {
        // Starts from zero flags, so the algorithm code is 0 until setFlags is called; only the
        // S-block bit may be added below.
        flags     = 0;
        if( ID != null ) id = new TCIdentifier(ID); else id = null;

        if( sBlock != null ) {
            Sblock  = sBlock;
            flags   |= ciPars_HasSblock;    
        } else Sblock = null;
    }

    public BaseDomainParams( InputStream input,CryptoState crypto,int flags, boolean cryptOnCreation )
            throws IOException {
        // The flags already read by getInstance are stored as they are; the identifier is not read
        // from the stream and stays null.
        this.flags = flags;
        // The S-block follows the flag word directly in the stream and is read only when its bit
        // is set.
        if(( flags&ciPars_HasSblock )!=0 )    Sblock = new TCSblock( input,crypto, cryptOnCreation  );
    }
}
