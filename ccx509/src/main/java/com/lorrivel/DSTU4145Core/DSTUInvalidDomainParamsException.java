/*
 * Checked exception thrown by init, validate and the key-agreement parameter constructor when
 * curve data fails a test; its message is its only state.
 */
package com.lorrivel.DSTU4145Core;

/**
 * The domain parameters of DSTU 4145 fail a check: the curve coefficients, the order of the
 * base point or the base point itself.
 */
public class DSTUInvalidDomainParamsException extends Exception
{
	private static final long serialVersionUID = -3364218925716840513L;

	public DSTUInvalidDomainParamsException(String message)
	{
		super(message);
	}
}
