/*
 * Signals a refused operation; it adds nothing to CCX509Exception beyond a message-only
 * constructor.
 */
package com.lorrivel.ccx509;

/**
 * Операція не дозволена: відсутні повноваження або носій її не підтримує.
 */
public class CCX509ActionNotAllowedException extends CCX509Exception {
	private static final long serialVersionUID = 1L;

	public CCX509ActionNotAllowedException(String message) {
		super(message);
	}
}
