/*
 * Key media for CCX509 containers: KeyMediaBase holds all the state (container I/O, provider and
 * password), and this class only fixes the reported container type.
 */
package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.KeyContainerType;

/**
 * Носій ключової інформації бібліотеки: контейнер ключів або активний носій разом з його
 * постачальником (KeyMediaProvider) і паролем доступу.
 */
public class CipherKeyMedia extends KeyMediaBase {

	public CipherKeyMedia(CCX509KeyContainerIO containerIO, KeyMediaProvider provider, String password) {
		super(containerIO, provider, password);
	}

	/**
	 * Завжди повертає тип контейнера CCX509.
	 */
	@Override
	public KeyContainerType getContainerType() {
		return KeyContainerType.CONTAINER_CCX509;
	}
}
