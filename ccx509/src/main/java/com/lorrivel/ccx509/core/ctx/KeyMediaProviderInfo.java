package com.lorrivel.ccx509.core.ctx;

import ua.lorrivel.scm.ScmMediaType;

/**
 * Інтерфейс додаткової інформації про носій та його провайдера.<br/><br/>
 * 
 * Опціональний до реалізації клас KeyMediaProvider. 
 */
public interface KeyMediaProviderInfo {
    /**
     * May be null, as NullKeyContainer returns.
     */
    ScmMediaType get_media_type();
	String get_manufacturer();
	/**
	 * May be empty.
	 */
	String get_serial();
	/**
	 * @return вільний об'єм пам'яті носія, повертає 
	 * Long.MAX_VALUE, якщо значення не вказано. 
	 */
	long getFreePublicMemory();	
}
