package com.lorrivel.ccx509.xades;

/**
 * Параметри перевірки підпису XAdES (див.
 * {@link com.lorrivel.ccx509.XAdESSignature#validate(XAdESSignatureVerifyOptions, FileDataSource)}).
 */
public class XAdESSignatureVerifyOptions {
}
