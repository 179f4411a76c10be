/*
 * Pairs a private key's algorithm identifier with its key identifier for a key kept on a storage
 * medium.
 */
package com.lorrivel.ccx509.core.pkix;

import com.lorrivel.ccx509.MediaPrivateKeyInfo;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;

import ply.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Дані про приватний ключ, що зберігається на даному носії
 */
public class MediaPrivateKey implements MediaPrivateKeyInfo
{
  private AlgorithmIdentifier algId;
  private KeyIdentifier       keyId;

  public MediaPrivateKey(AlgorithmIdentifier algId, KeyIdentifier keyId) {
    this.algId = algId;
    this.keyId = keyId;
  }

  @Override
  public AlgorithmIdentifier getAlgId() {
    return this.algId;
  }

  @Override
  public KeyIdentifier getKeyId() {
    return this.keyId;
  }

  @Override
  public int hashCode() {
    // Hashes by key identifier alone, so keys with the same identifier but different algorithms
    // collide.
    return keyId.hashCode();
  }

  @Override
  public String toString() {
    // Prints the algorithm as its OID string.
    return String.format("algId=%s keyId=%s", algId.getAlgorithm().getId(), keyId);
  }
}
