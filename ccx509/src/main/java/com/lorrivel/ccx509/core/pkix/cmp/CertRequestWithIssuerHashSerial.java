/*
 * Encodes and decodes a certificate request that names each certificate by a hash of its issuer's
 * distinguished name and its serial number. The constructors store an unmodifiable list.
 * getEncodedIds, called from the base class getEncoded, lays that list into fixed slots. parse
 * reads the same layout back so CertRequestFactory can build a new instance from the parsed list.
 * The layout is a count, three zero int32 words, three 32-byte hash slots, a 32-byte zero mask and
 * three 20-byte serial slots, with unused slots filled with zeros.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.core.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Клас запиту сертифікатів на основі хеша відмітного ім'я емітента сертифікату та відмітного серійного номеру.
 */
public class CertRequestWithIssuerHashSerial extends CertRequest {
	/**
	 * List order fixes which hash slot and which serial slot each entry takes in the encoding.
	 */
	private final List<IssuerHashAndSerial> keyIdList;
	
	private static final int ISSUER_HASH_LENGTH = 32;
	private static final int SERIAL_LENGTH = 20;
	
	/**
	 * Створює об'єкт запита даного типа з одним ідентифікатором, отриманим з існуючого сертифіката.
	 * @param issuerHashAndSerial Ідентифікатор.
	 */
	public CertRequestWithIssuerHashSerial(IssuerHashAndSerial issuerHashAndSerial){
		ArrayList<IssuerHashAndSerial> list = new ArrayList<>();
		list.add(issuerHashAndSerial);
		this.keyIdList = Collections.unmodifiableList(list);
	}
	
	/**
	 * Створює об'єкт запита даного типа з одним або більше ідентифікаторами, отриманими з існуючих сертифікатів.
	 * @param idList Ідентифікатори
	 */
	public CertRequestWithIssuerHashSerial(Collection<? extends IssuerHashAndSerial> idList){
		ArrayList<IssuerHashAndSerial> list = new ArrayList<>(idList);
		this.keyIdList = Collections.unmodifiableList(list);
	}
	
	@Override
	public int getIdCount(){
		return keyIdList.size();
	}
	
	/**
	 * Повертає отримані з існуючих сертифікатів ідентифікатори.
	 * @return Ідентифікатори запиту.
	 */
	public List<IssuerHashAndSerial> getIds(){
		return keyIdList;
	}
	
	// Кількість, три хеші емітентів, маска та три серійні номери фіксованої довжини.
	@Override
	protected byte[] getEncodedIds() {
		// Capacity 204 is the whole layout: four int32 words (16) plus three hashes (96) plus the
		// mask (32) plus three serials (60).
		ByteArrayOutputStream bos = new ByteArrayOutputStream(204);
		try{
			int keyIdCount = keyIdList.size();
			StreamUtils.writeInt32(bos, keyIdCount);
			StreamUtils.writeInt32(bos, 0); //padding
			StreamUtils.writeInt32(bos, 0);
			StreamUtils.writeInt32(bos, 0);
			
			// One 32-byte scratch buffer serves the hash slots and, through its first 20 bytes,
			// the serial slots. It is zeroed before each use so earlier bytes never end up in a
			// slot.
			byte [] buffer = new byte[32];
			final int keyIdSetLength = 3;
			for(int index = 0; index < keyIdSetLength; index++){
				if (index < keyIdCount){
					IssuerHashAndSerial issuerHashAndSerial = keyIdList.get(index);
					byte[] hash = issuerHashAndSerial.getIssuerHash();
					// A shorter hash is left-aligned with trailing zeros; a longer one keeps only
					// its first 32 bytes.
					if (hash.length < ISSUER_HASH_LENGTH){
						Arrays.fill(buffer, (byte)0);
						System.arraycopy(hash, 0, buffer, 0, hash.length);
						bos.write(buffer);
					} else
						bos.write(hash, 0, ISSUER_HASH_LENGTH);
				} else {
					Arrays.fill(buffer, (byte)0);
					bos.write(buffer, 0, ISSUER_HASH_LENGTH);
				}
			}
			
			Arrays.fill(buffer, (byte)0); //mask
			bos.write(buffer);
			
			for(int index = 0; index < keyIdSetLength; index++){
				if(index < keyIdList.size()){
					IssuerHashAndSerial issuerHashAndSerial = keyIdList.get(index);
					byte[] serialBytes = issuerHashAndSerial.getSerial().toByteArray();
					// Serials are right-aligned with leading zeros so the decoded BigInteger keeps
					// its value: serial 255 gives toByteArray 00 FF, which is copied to offsets 18
					// and 19. Longer encodings keep only their first 20 bytes.
					if(serialBytes.length < SERIAL_LENGTH){
						Arrays.fill(buffer, (byte)0);
						System.arraycopy(serialBytes, 0, buffer,  SERIAL_LENGTH - serialBytes.length, serialBytes.length);
						bos.write(buffer, 0, SERIAL_LENGTH);
					} else
						bos.write(serialBytes, 0, SERIAL_LENGTH);
				} else {
					Arrays.fill(buffer, (byte)0);
					bos.write(buffer, 0, SERIAL_LENGTH);
				}
			}
		} catch(IOException e){
			throw new UncheckedIOException(e);
		}
		
		return bos.toByteArray();
	}
	
	/**
	 * Reads the layout written by getEncodedIds after the factory has consumed the type word and
	 * its padding. A count outside 1..3 is rejected, but all three slots are always read, so the
	 * stream is left at the three flag words.
	 */
	static Collection<IssuerHashAndSerial> parse(InputStream is) throws CCX509InvalidFormatException {
		try{
			int keyIdCount = StreamUtils.readInt32(is);
			if(keyIdCount < 1 || keyIdCount > 3)
				throw new CCX509InvalidFormatException(String.format("Неприпустима кількість ідентифікаторів у запиті: %d.", keyIdCount));
			ArrayList<IssuerHashAndSerial> keyIdList = new ArrayList<>();
			
			StreamUtils.readInt32(is); //padding
			StreamUtils.readInt32(is); //padding
			StreamUtils.readInt32(is); //padding
			final int keyIdSetLength = 3;
			// Each parsed hash keeps all 32 bytes, so a 20-byte hash encoded earlier comes back
			// with 12 trailing zeros.
			byte[][] hashBytes = new byte[keyIdSetLength][ISSUER_HASH_LENGTH];
			for(int index = 0; index < keyIdSetLength; index++)
				StreamUtils.readStreamFully(is, hashBytes[index]);
			is.skip(ISSUER_HASH_LENGTH); //Skip Mask
			byte[] serialBytes = new byte[SERIAL_LENGTH];
			for(int index = 0; index < keyIdSetLength; index++){
				StreamUtils.readStreamFully(is, serialBytes);
				if(index < keyIdCount){
					// The constructor reads big-endian two's complement, so the zero padding
					// yields a positive value unless the first byte of the slot has its high bit
					// set.
					BigInteger serial = new BigInteger(serialBytes);
					IssuerHashAndSerial issuerHashAndSerial = new IssuerHashAndSerial(hashBytes[index], serial);
					keyIdList.add(issuerHashAndSerial);
				}
			}
			return keyIdList;
		} catch(IOException e){
			// Any IOException raised while reading is reported as a format error.
			throw new CCX509InvalidFormatException("Помилка у форматі запиту CMP: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public RequestType getRequestType() {
		// Code 12 is written first by the base class getEncoded and is the value
		// CertRequestFactory matches to choose this class.
		return RequestType.BY_ISSUERSERIAL;
	}
}
