/*
 * Hashes a stream with the G3411Hash engine described by a DER-encoded algorithm identifier, and
 * returns a DER-encoded DigestInfo. createDigest parses the identifier, accepts only the
 * gost34311hash OID and takes the S-box from its parameters. It then reads the stream in buffers
 * whose size is static state set by setBufferSize, and refuses input of zero length.
 */
package com.lorrivel.ccx509;

import com.ixrodor.security.G3411Hash;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ply.bouncycastle.asn1.ASN1InputStream;
import ply.bouncycastle.asn1.DERObject;
import ply.bouncycastle.asn1.DERObjectIdentifier;
import ply.bouncycastle.asn1.dstu.DSTUObjectIdentifiers;
import ply.bouncycastle.asn1.dstu.G34311AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;
import ply.bouncycastle.asn1.x509.DigestInfo;

public final class MessageDigestGenerator {
  /**
   * Shared by all callers; a change made through setBufferSize applies to every createDigest call
   * that allocates its buffer afterwards.
   */
  private static int bufferSize = 64 * 1024;

  /**
   * Змінити розмір буфера читання. Повертає попереднє значення.
   */
  public static int setBufferSize(int newBufferSize) {
    int prevBufferSize = MessageDigestGenerator.bufferSize;
    // The check runs after the old value is saved but before the assignment, so a zero or negative
    // size leaves the current size unchanged.
    if (newBufferSize <= 0) {
      throw new IllegalArgumentException("Invalid newBufferSize value: " + newBufferSize);
    }
    MessageDigestGenerator.bufferSize = newBufferSize;
    return prevBufferSize;
  }

  private static AlgorithmIdentifier parseAlgId(byte[] algIdBytes)
      throws CCX509InvalidFormatException {
    try {
      try (ByteArrayInputStream bis = new ByteArrayInputStream(algIdBytes);
          ASN1InputStream ais = new ASN1InputStream(bis);) {
        DERObject derObj = ais.readObject();
        // readObject yields null on an empty stream. Raising an IOException here sends empty input
        // to the same CCX509InvalidFormatException as malformed bytes.
        if (derObj == null) {
          throw new IOException("null read from ASN.1 stream.");
        }
        return AlgorithmIdentifier.getInstance(derObj);
      }
    } catch (IOException | IllegalArgumentException e) {
      throw new CCX509InvalidFormatException(
          "Помилка у форматі ідентифікатора алгоритму: " + e.getLocalizedMessage());
    }
  }

  public static final byte[] createDigest(byte[] algIdBytes, InputStream is)
      throws CCX509InvalidFormatException, CCX509UnsupportedAlgorithmException, IOException,
      CCX509ActionNotAllowedException {
    AlgorithmIdentifier algId = parseAlgId(algIdBytes);
    DERObjectIdentifier algOid = algId.getAlgorithm();
    if (!algOid.equals(DSTUObjectIdentifiers.gost34311hash)) {
      throw new CCX509UnsupportedAlgorithmException(
          "Непідтримуваний алгоритм гешування: " + algOid.getId());
    }
    G34311AlgorithmIdentifier digest_alg_id;
    try {
      // The generic identifier is read again in its GOST 34.311 form to reach the S-box it
      // carries.
      digest_alg_id = G34311AlgorithmIdentifier.getInstance(algId);
    } catch (IllegalArgumentException e) {
      throw new CCX509InvalidFormatException(
          "Помилка у форматі ідентифікатора алгоритму ГОСТ 34.311: " + e.getLocalizedMessage());
    }

    G3411Hash hash_engine = new G3411Hash(digest_alg_id.getSblock());
    long hashed_data_length = 0;
    byte[] data = new byte[bufferSize];
    int bytes_read;

    // Each chunk is hashed and counted until read stops returning data. Example: 150 KiB of input
    // with the default 64 KiB buffer is read as 65536, 65536 and 22528 bytes, giving a total of
    // 153600.
    while ((bytes_read = is.read(data)) > 0) {
      hash_engine.Update(data, 0, bytes_read);
      hashed_data_length += bytes_read;
    }

    // перевірка результату
    if (bytes_read <= 0) {
      hash_engine.Final();
    }

    // недостатньо даних.
    if (hashed_data_length == 0) { // відмова підписувати нульовий масив даних
      throw new CCX509ActionNotAllowedException(
          "Підписування даних нульової довжини не дозволяється.");
    }

    byte[] hashValue = hash_engine.GetHash();

    // The DigestInfo reuses the parsed algId, so its parameters are encoded as the caller supplied
    // them.
    DigestInfo di = new DigestInfo(algId, hashValue);
    return di.getDEREncoded();
  }
}
