/*
 * Holds the state for one G28147 gamma-feedback run: session key, substitution table, gamma built
 * from the sync bytes, and a running MAC. The constructor chosen fixes the direction, the prefix
 * one encrypting and the sender-info one decrypting, and the finalize and getter methods throw
 * IllegalStateException when used in the other direction. Callers pass data through update in
 * order, then call finalize_encryption to obtain the suffix MAC or finalize_decryption to check
 * it. In both directions the running MAC covers the plaintext, so the two sides compute matching
 * values.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147MacSpi;
import com.lorrivel.ccx509.core.crypto.ciphers.g28147.G28147ParameterSpec;
import com.lorrivel.ccx509.core.ctx.CtxUtils;
import com.lorrivel.ccx509.core.utils.Utils;
import com.ixrodor.security.G28147;
import com.ixrodor.security.G28147Key;
import com.ixrodor.security.G28147Sblock;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/** Контекст шифрования: сеансовый ключ, таблица замен, гамма, имитовставка,
 * префикс (при зашифровании) или сведения об отправителе (при расшифровании). */
public class CipherContext {
  protected G28147Key session_key;
  protected G28147Sblock sblock;
  protected G28147MacSpi mac;
  protected int[] gamma;
  protected boolean encrypting;
  protected CCX509EncryptedDataPrefix prefix;
  protected CCX509CertificateInfo sender_cert_info;
  
  CipherContext(G28147Key session_key, G28147Sblock sblock, byte[] sync, CCX509EncryptedDataPrefix prefix)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
    encrypting = true;
    this.session_key = session_key;
    this.sblock      = sblock;
    // The sync bytes become the initial gamma, and update passes this same array to CoderGammaFB
    // on every call.
    this.gamma	     = Utils.bytesToInts(sync, 0, sync.length);
    this.prefix	     = prefix;
    this.sender_cert_info = null;
    G28147ParameterSpec macSpec = new G28147ParameterSpec(sblock);
    this.mac = new G28147MacSpi();
    // The MAC uses the same session key and substitution table as the cipher.
    mac.engineInit(session_key, macSpec);
  }

  CipherContext(G28147Key session_key, G28147Sblock sblock, byte[] sync, CCX509CertificateInfo sender_cert_info)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
    encrypting = false;
    this.session_key = session_key;
    this.sblock      = sblock;
    this.gamma	     = Utils.bytesToInts(sync, 0, sync.length);
    this.prefix	     = null;
    this.sender_cert_info = sender_cert_info;
    G28147ParameterSpec macSpec = new G28147ParameterSpec(sblock);
    this.mac = new G28147MacSpi();
    mac.engineInit(session_key, macSpec);
  }
 
  /** Зашифровывает или расшифровывает порцию данных в режиме гаммирования с обратной связью */
  public void update(byte[] byData, int nInOffset, int nLength, byte[] byOutput, int nOutOffset) throws CCX509CipherException {
    int mode;

    if (encrypting) {
      // When encrypting, the MAC is fed the plaintext input before it is transformed.
      mac.engineUpdate(byData, nInOffset, nLength);
      mode = 0;
    }
    else
      mode = 1;

    // Splits the length into whole 8-byte blocks and a tail: for 21 bytes, two blocks (16 bytes)
    // and a 5-byte tail starting at offset 16.
    int nFullBlocks = nLength / 8;
    int nRemainderSize = nLength & 0x7;

    // Mode 0 is passed when encrypting and 1 when decrypting, as set above.
    G28147.CoderGammaFB(mode, byData, byOutput, nInOffset, nFullBlocks, nOutOffset, gamma, session_key, sblock);
		
    byte[] block = new byte[8];
		
    if (nRemainderSize > 0) {
      // The tail is copied into a zeroed 8-byte block, coded as one block, and only its first
      // nRemainderSize bytes go to the output, so output bytes past nLength are not written.
      Utils.fillArray(block, 0, block.length, (byte)0);
      System.arraycopy(byData, nInOffset + nFullBlocks * 8, block, 0, nRemainderSize);
      G28147.CoderGammaFB(mode, block, block, 0, 1, 0, gamma, session_key, sblock);
      System.arraycopy(block, 0, byOutput, nOutOffset + nFullBlocks * 8, nRemainderSize);
    }

    // When decrypting, the MAC is fed the recovered plaintext, matching what the encrypting side
    // fed.
    if (!encrypting) mac.engineUpdate(byOutput, nOutOffset, nLength);
  }	
	
  /** Вычисляет имитовставку и возвращает суффикс зашифрованных данных.
   */
  public CCX509EncryptedDataSuffix finalize_encryption() {
    if (!encrypting)
      throw new IllegalStateException("Використання методу можливе лише у режимі зашифрування.");
    byte[] imit = mac.engineDoFinal();
    CCX509EncryptedDataSuffix suffix = new CCX509EncryptedDataSuffix(imit);
    return suffix;
  }
    
  /** Проверяет имитовставку из суффикса зашифрованных данных. */
  public void finalize_decryption(CCX509EncryptedDataSuffix suffix) throws CCX509CipherDataIntegrityException {
    if (encrypting)
      throw new IllegalStateException("Використання методу можливе лише у режимі розшифрування.");
    byte[] imit = mac.engineDoFinal();
    byte[] imitHdr = suffix.getImit();
    // A mismatch between the computed MAC and the one carried in the suffix is reported as a data
    // integrity failure.
    if (!CtxUtils.equals(imit, imitHdr))
      throw new CCX509CipherDataIntegrityException("Порушено цілістність даних.");
  }
	
  /** Возвращает префикс зашифрованного файла. */	
  public CCX509EncryptedDataPrefix get_prefix() {
    if (!encrypting)
      throw new IllegalStateException("Отримання префіксу можливе лише у режимі зашифрування.");
    return prefix;
  }

  /** Возвращает информацию о сертификате отправителя.*/
  public CCX509CertificateInfo get_sender_cert_info() {
    if (encrypting)
      throw new IllegalStateException("Отримання інформації про відправника можливе лише у режимі розшифрування.");
    return sender_cert_info;
  }
  
  /** Возвращает имитовставку данных.*/
  public byte[] data_imit(byte[] data, int offset, int size) {
    try {
      G28147ParameterSpec macSpec = new G28147ParameterSpec(sblock);
      // A separate MAC instance is used, so the MAC accumulated by update() is kept.
      G28147MacSpi mac = new G28147MacSpi();
      mac.engineInit(session_key, macSpec);
      mac.engineUpdate(data, offset, size);
      byte[] imit = mac.engineDoFinal();
      return imit;
    }
    catch (InvalidKeyException e) {
      throw new CCX509RuntimeException("Неприпустимий ключ імітовставки.", e); 
    }
    catch (InvalidAlgorithmParameterException e) {
      throw new CCX509RuntimeException("Неприпустимі параметри алгоритму імітовставки.", e);
    }
  }
}
