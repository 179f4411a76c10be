package com.lorrivel.ccx509.xades;

/**
 * Доступ до файлів, підписаних підписом XAdES (див.
 * {@link com.lorrivel.ccx509.XAdESSignature#getSignedFiles()}), при перевірці підпису і додаванні
 * позначок часу.
 */
public interface FileDataSource {
}
