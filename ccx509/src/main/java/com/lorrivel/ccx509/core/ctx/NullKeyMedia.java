package com.lorrivel.ccx509.core.ctx;

import com.lorrivel.ccx509.KeyContainerType;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;

/**
 * Пустий носій ключів.
 * <p>
 * Носій без можливостей на основі NullKeyContainer і порожнього ByteArrayContainerIO.
 */
public class NullKeyMedia extends KeyMediaBase {

	public NullKeyMedia() {
		// Each media gets its own NullKeyContainer, so transient certificates are not shared
		// between instances.
		super(new ByteArrayContainerIO(), new NullKeyContainer(), "");
	}

	/**
	 * Завжди повертає тип контейнера CCX509.
	 */
	@Override
	public KeyContainerType getContainerType() {
		return KeyContainerType.CONTAINER_CCX509;
	}
}
