package com.lorrivel.ccx509;

/**
 * Рівень посилення підпису.
 */
public enum SignatureLevel {
	/** Базовий рівень B-B. */
	LEVEL_B_B,
	/** Рівень не визначено. */
	LEVEL_UNKNOWN
}
