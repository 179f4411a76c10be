package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.ctx.KeyMediaProviderFeature;

import java.util.Set;

/**
 * Керування носієм ключової інформації.
 */
public interface KeyMediaManagement {
	/**
	 * Можливості, які підтримує носій.
	 */
	Set<? extends KeyMediaProviderFeature> getFeatures();
}
