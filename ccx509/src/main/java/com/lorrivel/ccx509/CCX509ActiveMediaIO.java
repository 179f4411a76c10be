/*
 * Wraps a secure medium that must expose a PKCS#11 session, opened once in the constructor and
 * kept until close. Reading the container through a stream is not supported. Writing goes through
 * the parent's buffered output stream, which opens its own session on flush. login authenticates
 * the held session with the stored PIN. After close, get_session, login, getPIN, get_output_stream
 * and invalidate_and_delete throw IllegalStateException.
 */
package com.lorrivel.ccx509;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaAddress;
import ua.lorrivel.scm.ScmPKCS11Session;
import ua.lorrivel.scm.ScmPinCheckException;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSession;
import ua.lorrivel.scm.ScmSlotId;

public class CCX509ActiveMediaIO extends CCX509SecureMediaIO implements Closeable {

	protected ScmPKCS11Session session;

	public CCX509ActiveMediaIO( ScmProvider provider, ScmSlotId slot, char[] password ) throws CCX509InvalidKeyContainerException {
		super( provider, slot, password );
		try {
			ScmSession session = provider.open_session( slot, false );
			if( session instanceof ScmPKCS11Session ) {
				this.session = (ScmPKCS11Session)session;
			} else {
				// A session of any other kind is closed before the constructor rejects it, so it
				// is not left open.
				session.close();
				throw new CCX509InvalidKeyContainerException( "Підтримуються тільки активні носії з інтерфейсом PKCS#11." );
			}
		} catch( ScmException e ) {
			throw new CCX509InvalidKeyContainerException( e );
		}
	}

	public CCX509ActiveMediaIO( ScmMediaAddress mediaAddress, char[] password ) throws CCX509InvalidKeyContainerException {
        this( mediaAddress.getProvider(), mediaAddress.getSlotId(), password );
	}



	@Override
	public InputStream get_input_stream() throws IOException {
		throw new CCX509RuntimeException( "Интерфейс не підтримує роботу з ключовим контейнером." );
	}


	public OutputStream get_output_stream() throws IOException {
		if( this.closed ) throw new IllegalStateException( "Сеанс роботи з носієм вже було закрито." );
		// Uses the stream constructor without a container name, so the stream finds the container
		// itself on its first flush.
		return new SecureMediaOutputStream( provider, slot, this.pin );
	}

	public ScmPKCS11Session get_session() {
		if( this.closed ) throw new IllegalStateException( "Сеанс роботи з носієм вже було закрито." );
		return this.session;
	}

	public void login() throws CCX509InvalidKeyContainerException, CCX509InvalidPasswordException {
		if( this.closed ) throw new IllegalStateException( "Сеанс роботи з носієм вже було закрито." );
		try {
			session.login( getPIN() );
		} catch( ScmException e ) {
			// A failed PIN check becomes an invalid-password error with code 6. Every other
			// ScmException is reported as an invalid container.
			if( e instanceof ScmPinCheckException )
				throw new CCX509InvalidPasswordException( 6, e.getLocalizedMessage(), e );
			throw new CCX509InvalidKeyContainerException( e );
		}
	}

	protected char[] getPIN() {
		if( this.closed ) throw new IllegalStateException( "Сеанс роботи з носієм вже було закрито." );
		return this.pin;
	}

	@Override
	public void invalidate_and_delete () throws IOException {
		if( this.closed ) throw new IllegalStateException( "Сеанс роботи з носієм вже було закрито." );
		throw new IOException( "Видалення не підтримується." );
	}

	@Override
	public void close() {
		if( !this.closed ) {
			// Errors from closing the session are swallowed so that super.close() still runs and
			// zeroes the PIN.
			try {
				this.session.close();
			} catch( Exception e ) {
			}
			super.close();
			this.session = null;
		}
	}
}
