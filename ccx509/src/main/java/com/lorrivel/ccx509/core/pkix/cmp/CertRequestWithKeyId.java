/*
 * Builds and parses a certificate request that looks up certificates by subject key identifier,
 * with at most MAX_KEYID_ENTRIES (3) identifiers. The constructors store an unmodifiable copy.
 * getEncodedIds supplies the identifier block to the base class getEncoded, and parse reads that
 * block back so CertRequestFactory can rebuild a request. The block is one int32 count followed by
 * three 32-byte slots, with unused slots set to zero.
 */
package com.lorrivel.ccx509.core.pkix.cmp;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.utils.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Об'єкт запита даного типа для отримання сертифікатів сутностей на основі ключових носіїв.
 */
public class CertRequestWithKeyId extends CertRequest{

	/**
	 * Order gives each identifier its slot. The size stays at three or fewer because the
	 * collection constructor rejects more and the single-id constructor adds exactly one.
	 */
	private final List<KeyIdentifier> keyIdList;
	
	/**
	 * Максимальна кількість ідентифікаторів ключових носіїв у одному запиті сертифікатів.
	 */
	public static final int MAX_KEYID_ENTRIES = MAX_CERTS_IN_REQUEST;
	
	private static final int KEYID_LENGTH = 32;
	
	/**
	 * Unlike the issuer-serial layout, no padding words follow the count. A count above 3 is
	 * rejected; a count of zero or below still reads all three slots and returns an empty list.
	 */
	static Collection<KeyIdentifier> parse(InputStream is) throws CCX509InvalidFormatException{
		try{
			int keyIdCount = StreamUtils.readInt32(is);
			if (keyIdCount > MAX_KEYID_ENTRIES)
				throw new CCX509InvalidFormatException(String.format("Кількість ідентифікаторів (%d) більша за припустиму (%d).",
						keyIdCount, MAX_KEYID_ENTRIES));
			ArrayList<KeyIdentifier> keyIdList = new ArrayList<>();
			for(int index = 0; index < MAX_KEYID_ENTRIES; index++){
				byte[] keyIdBytes = new byte[KEYID_LENGTH];
				StreamUtils.readStreamFully(is, keyIdBytes);
				if (index < keyIdCount){
					KeyIdentifier keyId = new KeyIdentifier(keyIdBytes);
					keyIdList.add(keyId);
				}
			}
			return keyIdList;
		} catch(IOException e){
			throw new CCX509InvalidFormatException("Помилка у форматі запиту CMP: " + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Створює запит сертифікатів для носіїв ключів з ідентифікаторів ключів {@code keyIdList}. 
	 * @param keyIdList Ідентифікатори ключів.
	 */
	public CertRequestWithKeyId(Collection<KeyIdentifier> keyIdList){
		// An empty collection is accepted and encodes as count 0 followed by three zero slots.
		if(keyIdList.size() > MAX_KEYID_ENTRIES)
			throw new IllegalArgumentException(String.format("Завелика кількість ідентифікаторів сертифікатів: %d.", keyIdList.size()));
		ArrayList<KeyIdentifier> list = new ArrayList<KeyIdentifier>(keyIdList); 
		this.keyIdList = Collections.unmodifiableList(list);
	}
	
	/**
	 * Створює запит сертифікатів для носія ключів з ідентифікатором {@code keyId}.
	 * @param keyId Отриманий ідентифікатор ключа.
	 * @throws NullPointerException Якщо {@code keyId} = null.
	 */
	public CertRequestWithKeyId(KeyIdentifier keyId){
		ArrayList<KeyIdentifier> list = new ArrayList<>();
		list.add(Objects.requireNonNull(keyId));
		this.keyIdList = Collections.unmodifiableList(list);
	}
	

	@Override
	public int getIdCount(){
		return keyIdList.size();
	}
	public Collection<KeyIdentifier> getIds(){
		return keyIdList;
	}
	
	@Override
	public byte[] getEncodedIds() throws UncheckedIOException{
		// Capacity 100 is the count word (4) plus three 32-byte slots (96).
		ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
		try { 
			StreamUtils.writeInt32(bos, keyIdList.size());
			
			final byte[] encodedKeyId = new byte[KEYID_LENGTH];
			for(int index = 0; index < MAX_KEYID_ENTRIES; index++){
				// Cleared on every pass so a shorter identifier carries no bytes from the previous
				// one and unused slots stay all zeros.
				Arrays.fill(encodedKeyId, (byte)0);
				if (index < keyIdList.size()){
					KeyIdentifier keyId = keyIdList.get(index);
					byte[] keyIdBytes = keyId.getBytes();
					// Identifiers longer than 32 bytes are cut to their first 32. Shorter ones get
					// trailing zeros; for example, a 20-byte identifier fills offsets 0–19 and
					// leaves 20–31 zero.
					int bytesToCopy = keyIdBytes.length > KEYID_LENGTH ? KEYID_LENGTH : keyIdBytes.length;
					System.arraycopy(keyIdBytes, 0, encodedKeyId, 0, bytesToCopy);
				}
				bos.write(encodedKeyId);
			}
		} catch (IOException e){
			throw new UncheckedIOException(e);
		}
		
		return bos.toByteArray();
	}

	@Override
	public final RequestType getRequestType(){
		// Code 13 is the value the factory matches to send parsing to this class.
		return RequestType.BY_KEYID;
	}
}
