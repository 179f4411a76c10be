package com.lorrivel.ccx509.core.crypto.jce;

import java.security.Key;

/**
 * Ключ ДСТУ 4145 провайдера CipherJCE (відкритий або особистий).
 */
public interface DSTU4145Key extends Key {
}
