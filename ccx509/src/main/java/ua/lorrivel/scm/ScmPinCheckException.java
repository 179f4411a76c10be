/*
 * A separate ScmException subtype, so callers can catch a failed PIN check apart from other medium
 * errors; both constructors keep the cause.
 */
package ua.lorrivel.scm;

/**
 * The medium rejected the PIN (wrong, malformed or locked), or the PIN could not be checked.
 */
public class ScmPinCheckException extends ScmException {

	private static final long serialVersionUID = 1L;

	public ScmPinCheckException(Throwable e) {
		super(e);
	}

	public ScmPinCheckException(String message, Throwable e) {
		super(message, e);
	}
}
