/*
 * Represents a key container on an active medium reached through a PKCS#11 session. The
 * constructor opens a session on the slot and keeps it only if it is a PKCS#11 session whose
 * mechanisms pass verification. Later, login presents the stored PIN to that session. Writing goes
 * through a new SecureMediaOutputStream built from the inherited provider, slot and PIN, while
 * reading and deletion always throw.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.ascm.AscmGenericPKCS11Provider;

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

/**
 * Ключевой контейнер на активном носителе с интерфейсом PKCS#11.
 * Чтение контейнера и удаление не поддерживаются.
 */

public class CCX509ActiveMediaIO extends CCX509SecureMediaIO {
	/**
	 * Set once by the constructor, so a constructed object always holds a PKCS#11 session here.
	 */
	protected ScmPKCS11Session session;

	public CCX509ActiveMediaIO(ScmProvider provider, ScmSlotId slot, char[] pin) throws CCX509InvalidKeyContainerException {
		super(provider, slot, pin);			
		
		
		try {
			ScmSession _session = provider.open_session(slot, false);
			if (!(_session instanceof ScmPKCS11Session)) {
				// Closed before throwing, since the object is never built and nothing else would
				// release this session.
				_session.close();
				throw new CCX509InvalidKeyContainerException("Підтримуються тільки активні носії з інтерфейсом PKCS#11.");
			}			
			session = (ScmPKCS11Session) _session;
			AscmGenericPKCS11Provider.verifyMediaMechanisms(session);
		} catch (ScmException e) {
			throw new CCX509InvalidKeyContainerException(e);
		}
	}
	
	public CCX509ActiveMediaIO(ScmMediaAddress mediaAddress, char[] pin) throws CCX509InvalidKeyContainerException {
		this(mediaAddress.getProvider(), mediaAddress.getSlotId(), pin);
	}

	@Override
	public InputStream get_input_stream() throws IOException {
		// This exception is unchecked, so callers catching only IOException will not see it.
		throw new CCX509RuntimeException("Интерфейс не підтримує роботу з ключовим контейнером."); 
	}

	@Override
	public OutputStream get_output_stream() throws IOException {
		return new SecureMediaOutputStream(provider, slot, pin);
	}
	
	public ScmPKCS11Session get_session() {
		return session;
	}
	
	public void login() throws CCX509InvalidKeyContainerException, CCX509InvalidPasswordException {
		try {
			session.login(getPIN());
		} catch (ScmException e) {
			// A failed PIN check becomes a password error; every other session failure means the
			// container is unusable.
			if (e instanceof ScmPinCheckException)
				throw new CCX509InvalidPasswordException(6, e.getLocalizedMessage(), e);
			else
				throw new CCX509InvalidKeyContainerException(e);
		}
	}

	protected char[] getPIN() {
		return pin;
	}

	@Override
	public void invalidate_and_delete() throws IOException {
		throw new IOException("Видалення не підтримується.");
	}
}
