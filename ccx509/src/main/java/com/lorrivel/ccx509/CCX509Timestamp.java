package com.lorrivel.ccx509;

import java.security.Timestamp;
import java.util.Date;

/**
 * Time stamp as seen by callers. verifySignature reports a signature that does not verify by
 * returning false, while a malformed stamp or a certificate problem is reported by throwing.
 * getTimestamp gives a java.security.Timestamp, and toBytes gives the stamp's byte form.
 */
public interface CCX509Timestamp {
  /**
   * Returns the time stamp time.
   *
   * @return The timestamp time.
   */
  public Date getTime();
  
  /**
   * Returns the information about the signer.
   * 
   * @return Information about the signer.
   */
  public CCX509SignerInfo getSignerInfo();
  
  /**
   * Verifies the time stamp.
   * 
   * @throws CCX509InvalidTimeStampFormatException If time stamp is malformed.
   * @throws CCX509CertificateNotFoundException	   If right CA certificate cannot be found in the system.
   * @throws CCX509CertificateLoadException	   If error occurred during CA certificate loading.
   * @throws CCX509CertificateNotValidException	   If signing certificate is not valid.
   * @throws CCX509Exception			   Common parent for all exceptions. 
   * @return True if time stamp is verified. Otherwise it returns false.
   */
  public boolean verifySignature() throws CCX509InvalidTimeStampFormatException, CCX509CertificateNotFoundException, 
	            			  CCX509CertificateLoadException, CCX509CertificateNotValidException, CCX509Exception;
  
  /**
   * Returns Java-specific Timestamp.
   * @return Java-specific Timestamp.
   * @throws CCX509InvalidTimeStampFormatException
   * @throws CCX509CertificateNotFoundException
   * @throws CCX509CertificateLoadException
   */
  public Timestamp getTimestamp() throws CCX509InvalidTimeStampFormatException, CCX509CertificateNotFoundException,
	  		                 CCX509CertificateLoadException;
  /** 
   * @return байти
   */
	  public byte[] toBytes();

}
