/*
 * Checked exception carrying only a message, raised when a DSTUField refuses a basis polynomial.
 */
package com.lorrivel.DSTU4145Core;

/**
 * The basis polynomial of GF(2^m) is not allowed: a degree outside the table, coefficients out
 * of order, or a reducible polynomial.
 */
public class DSTUInvalidPolyException extends Exception
{
	private static final long serialVersionUID = 5102316457298044317L;

	public DSTUInvalidPolyException(String message)
	{
		super(message);
	}
}
