/*
 * Computes the 4-byte GOST 28147-89 imitation insert behind the Bouncy Castle Mac interface. init
 * sets the key and S-box. update gathers input into 8-byte blocks and hands each full block to
 * G28147.Imit, which folds it into the two-word state imit. doFinal zero-pads any partial last
 * block, writes the low 32 bits of imit[0] and resets the state. A key must be set by init before
 * update or doFinal, or they throw IllegalStateException.
 */
package com.lorrivel.ccx509.core.crypto.digests;

import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.security.InvalidKeyException;

import ply.bouncycastle.crypto.CipherParameters;
import ply.bouncycastle.crypto.DataLengthException;
import ply.bouncycastle.crypto.Mac;
import ply.bouncycastle.crypto.params.KeyParameter;
import ply.bouncycastle.crypto.params.ParametersWithSBox;

public class Gost28147Mac implements Mac {
    public static final int BLOCK_SIZE = 8;

    protected int mode;
    /**
     * Running chaining state carried between Imit calls; only imit[0] reaches the output.
     */
    protected int imit[] = new int[2];
    protected G28147Key key;
    protected G28147Sblock sbox;
    /**
     * Holds the bytes of the unfinished block; bytesInBuffer stays between 0 and 7 between calls
     * because a full block is processed and the count cleared at once.
     */
    protected byte[] buffer;
    protected int bytesInBuffer;


    public Gost28147Mac() {
        buffer = new byte[BLOCK_SIZE];
    }

    public void init(
            CipherParameters param) 
    throws IllegalArgumentException {
        try {
        	// An S-box parameter always replaces the S-box, but the key changes only when inner
        	// parameters are present, so an earlier key survives; inner parameters of any type
        	// other than KeyParameter cause ClassCastException.
        	if( param instanceof ParametersWithSBox ) {
        		ParametersWithSBox par = (ParametersWithSBox)param;
        		byte[] sb = par.getSBox();
        		sbox = new G28147Sblock(sb);
        		
        		if( par.getParameters() != null ) {
        			key = new G28147Key(((KeyParameter)par.getParameters()).getKey());
        		}
        	}
        	else if( param instanceof KeyParameter ) {
        		key = new G28147Key(((KeyParameter)param).getKey());
        		// A bare key keeps an S-box set by an earlier init and uses the default only if
        		// none was set.
        		if( sbox == null ) {
        			sbox = new G28147Sblock();
        		}
        	}
        	else if( param == null ) {
        		// A null parameter sets the default S-box but leaves the key as it was, so with no
        		// earlier key the object stays unusable.
        		sbox = new G28147Sblock(); 
        	}
        	else {
        		throw new IllegalArgumentException(
        				"invalid parameter passed to GOST28147 init - " + param.getClass().getName());
        	}
        }
        catch( InvalidKeyException ike ) {
        	throw new IllegalArgumentException("Неприпустиме значення ключа шифрування ГОСТ 28147-89.", ike);
        }
        // Each successful init drops the running state and any buffered bytes of an earlier
        // message.
        reset();
    }

    public String getAlgorithmName() {
        return "GOST28147MAC";
    }

    public int getMacSize() {
        // 8 / 2 = 4 bytes, half of a GOST 28147 block.
        return BLOCK_SIZE/2;
    }

    public void update(
            byte in) 
    throws IllegalStateException
    {
    	if( key == null ) {
    		throw new IllegalStateException(
    				"Gost28147Mac не було ініціалізовано.");
    	}
    	buffer[ bytesInBuffer ] = in;
    	bytesInBuffer++;

    	if( bytesInBuffer == buffer.length ) {
    		G28147.Imit( buffer, 0, 1, imit, key, sbox);
    		bytesInBuffer = 0;
    	}
    }

    public void update(
            byte[] in, 
            int inOff, 
            int len) 
    throws DataLengthException, IllegalStateException {
    	if( key == null ) {
    		throw new IllegalStateException(
    				"Gost28147Mac не було ініціалізовано.");
    	}
    	if( len < 0 ) {
    		throw new DataLengthException(
    				"Gost28147Mac: довжина даних не може бути від'ємною: " + len );
    	}
    	if( inOff < 0 ) {
    		throw new DataLengthException(
    				"Gost28147Mac: зміщення inOff не може бути від'ємним: " + inOff );
    	}
    	
    	// An empty call returns before the bounds check, so its offset is not checked against the
    	// array.
    	if( len == 0 ) {
    		return;
    	}
    	
    	if( inOff+len > in.length ) {
    		throw new DataLengthException( "Дані для гешування виходять за границі масиву." );
    	}
    	int bytesLeft = len;
    	int inPos = inOff;
        // прочитати перший блок даних із вказаного масиву в буфер
    	int gapLen = buffer.length - bytesInBuffer;
    	if( gapLen > bytesLeft ) {
    		gapLen = bytesLeft;
    	}
    	System.arraycopy( in, inPos, buffer, bytesInBuffer, gapLen );
    	bytesLeft -= gapLen;
    	bytesInBuffer += gapLen;
    	inPos += gapLen;
    	
    	if( bytesInBuffer == buffer.length ) {
    		// буфер повний, імітувати поточний блок
    		G28147.Imit( buffer, 0, 1, imit, key, sbox );
    		bytesInBuffer = 0;
    	}
    	
    	// імітувати всі повні блоки
    	if( bytesLeft > 0 ) {
    		// Whole blocks are processed in place from the input array in one Imit call, with no
    		// copy into the buffer.
    		int mesLen = bytesLeft / BLOCK_SIZE;
    		if( mesLen > 0 ) {
    			G28147.Imit( in, inPos, mesLen, imit, key, sbox );
    			bytesLeft -= (mesLen*BLOCK_SIZE);
    			inPos += (mesLen*BLOCK_SIZE);
    		}
    		
    		// прочитати останній блок в буфер
    		if( bytesLeft > 0 ) {
    			System.arraycopy( in, inPos, buffer, bytesInBuffer, bytesLeft );
    			bytesInBuffer += bytesLeft;
    		}
    	}
    }

    public int doFinal(
            byte[] out, 
            int outOff) 
    throws DataLengthException, IllegalStateException {
    	if( key == null ) {
    		throw new IllegalStateException(
    				"Gost28147Mac не було ініціалізовано.");
    	}
    	if( outOff < 0 ) {
    		throw new DataLengthException(
    				"Gost28147Mac: зміщення не може бути від'ємним: " + outOff );
    	}
    	if( outOff + getMacSize() > out.length ) {
    		throw new DataLengthException(
    				"Gost28147Mac: недостатній розмір вихідного буфера." );
    	}
    	
    	// Only a partial block adds a padded Imit call; input that ends on a block boundary adds
    	// no extra block.
    	if( bytesInBuffer > 0 ) {    		
	    	// дописати останній блок даних
	    	for( int i=bytesInBuffer; i<buffer.length; i++ ) {
	    		buffer[i] = 0;
	    	}
	    	G28147.Imit(buffer, 0, 1, imit, key, sbox);
    	}
    	
    	// Little-endian order: imit[0] = 0x11223344 gives output bytes 44 33 22 11.
    	out[outOff+0] = (byte)(imit[0] & 0x000000ff);
    	out[outOff+1] = (byte)((imit[0]>>>8) & 0x000000ff);
    	out[outOff+2] = (byte)((imit[0]>>>16) & 0x000000ff);
    	out[outOff+3] = (byte)((imit[0]>>>24) & 0x000000ff);

    	// Reset keeps the key and S-box, so the next message can start without a new init.
    	reset();
    	return getMacSize();
    }

    public void reset() {
    	mode = 0;
        imit[0] = imit[1] = 0;
        bytesInBuffer = 0;
    }
}
