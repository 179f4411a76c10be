/*
 * Common base of DSTU 4145 signature keys: it fixes the algorithm name and the raw format and
 * keeps the signature parameters for subclasses to fill.
 */
package com.lorrivel.DSTU4145Core;

import java.security.Key;

/**
 * A key of the DSTU 4145-2002 digital signature together with its parameters.
 */
public abstract class DSTUKey implements Key
{
	private static final long serialVersionUID = -6873315392457230915L;

	protected DSTUSignParams m_params;

	public DSTUSignParams getParams()
	{
		return m_params;
	}

	@Override
	public String getAlgorithm()
	{
		return "DSTU4145";
	}

	/** The encoding is the bare value, without any ASN.1 wrapping. */
	@Override
	public String getFormat()
	{
		return "RAW";
	}
}
