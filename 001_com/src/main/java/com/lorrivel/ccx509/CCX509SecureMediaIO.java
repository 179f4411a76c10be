/*
 * Keeps a key container on secure media through ScmProvider sessions and exposes it as byte
 * streams. Each read, write or delete opens a session on the slot, logs in with the PIN, resolves
 * the container name on first use and closes the session in a finally block. Writes are buffered
 * in memory by SecureMediaOutputStream and reach the media only on flush or close. A CRC32 of the
 * buffer skips rewrites of unchanged content. The PIN is copied on construction and zeroed when a
 * stream closes or the object is finalized.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.ascm.AscmContainerName;
import com.lorrivel.ccx509.core.ascm.AscmHelper;
import com.lorrivel.ccx509.core.ctx.Crc32Engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmPKCS11Session;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSession;
import ua.lorrivel.scm.ScmSlotId;

public class CCX509SecureMediaIO implements CCX509KeyContainerIO {
	ScmSlotId slot;
	char[] pin;
	ScmProvider provider;
	/**
	 * Null until a PKCS#11 session finds a known container, then cached for later calls and handed
	 * to new output streams.
	 */
	private AscmContainerName containerName;
	protected boolean closed;

	/**
	 * Старое имя ключевого контейнера в секрет медиа
	 */
	public static final AscmContainerName oldScmContainerName = new AscmContainerName("key_container", "ccx509");
	public static final AscmContainerName newScmContainerName = new AscmContainerName("key_container", null);
	/**
	 * Candidate names passed to AscmHelper.findContainer when no container name is cached yet.
	 */
	public static final AscmContainerName[] knownContainerNames = {
		oldScmContainerName, newScmContainerName, AscmHelper.iitContainerName
	};

	protected static final AscmContainerName findContainer(ScmPKCS11Session session) {
		return AscmHelper.findContainer(session, knownContainerNames);
	}
	
	protected static class SecureMediaOutputStream extends ByteArrayOutputStream {
		ScmSlotId slot;
		char[] pin;
		ScmProvider provider;
		/**
		 * Together with content_hash, records whether and what was last written, so flush can skip
		 * a rewrite whose CRC32 is unchanged.
		 */
		boolean content_flushed;
		int content_hash;
		/**
		 * Set from the outer object at creation. If null, it is resolved here and not shared back
		 * with the outer object.
		 */
		private AscmContainerName containerName;
		private boolean closed = false;

		public SecureMediaOutputStream(ScmProvider provider, ScmSlotId slot, char[] pin) {
			this.provider = provider;
			this.slot = slot;
			this.pin = pin == null ? null : Arrays.copyOf(pin, pin.length);
			content_flushed = false;
			containerName = null;
		}

		public SecureMediaOutputStream(ScmProvider provider, ScmSlotId slot, AscmContainerName containerName, char[] pin) {
			this.provider = provider;
			this.slot = slot;
			this.pin = pin == null ? null : Arrays.copyOf(pin, pin.length);
			content_flushed = false;
			this.containerName = containerName;
		}
		
		// флуш - записывает данные в секрет медиа
		@Override
		public void flush() throws IOException {
			try {
				super.flush();
				byte[] bytes = this.toByteArray();
				Crc32Engine engine = new Crc32Engine();
				engine.update(bytes);
				int crc32 = engine.getCrc32();
				// The first flush always writes, even an empty buffer. A second flush with no new
				// bytes gives the same CRC and opens no session.
				if (!content_flushed || crc32 != content_hash) {
					ScmSession session = provider.open_session(slot, false);
					try {
						session.login(pin);
						// Named lookup works only on PKCS#11 sessions. Other sessions use the
						// unnamed write_container overload.
						if (containerName == null && session instanceof ScmPKCS11Session) {
							containerName = CCX509SecureMediaIO.findContainer((ScmPKCS11Session) session);
						}
						if (containerName != null) {
							session.write_container(true, containerName.getLabel(), containerName.getApplication(), bytes);
						} else {
							session.write_container(true, bytes);
						}
					} finally {
						session.logout();
						session.close();
					}
					// These are reached only after a write that threw nothing, so a failed write
					// is retried on the next flush.
					content_flushed = true;
					content_hash = crc32;
				}
			} catch (ScmException e) {
				throw new IOException(e);
			}
		}
		
		@Override
		public void close() throws IOException {
			// The flag makes repeated close calls no-ops. The finally block zeroes the PIN even
			// when flush throws.
			if (!closed) {
				try {
					flush();
					super.close();
				} finally {
					if (pin != null) {
						Arrays.fill(pin, (char) 0);
						pin = null;
					}
					closed = true;
				}
			}
		}
	}

	public CCX509SecureMediaIO(ScmProvider provider, ScmSlotId slot, char[] pin) {
		super();
		this.provider = provider;
		this.slot = slot;
		this.pin = pin == null ? null : Arrays.copyOf(pin, pin.length);
		closed = false;
	}
	
	public CCX509SecureMediaIO(ScmProvider provider, ScmSlotId slot, String pin) {
		this(provider, slot, pin == null ? null : pin.toCharArray());
	}
	
	@Override
	public InputStream get_input_stream() throws IOException {
		if (closed) {
			throw new IllegalStateException("Media is closed.");
		}
		try {
			byte[] container_bytes;
			// The container is read whole while the session is open, so the returned stream needs
			// no session afterwards.
			ScmSession session = provider.open_session(slot, true);
			try {
				session.login(pin);
				// The name found here is stored on this object and reused by later reads, writes
				// and deletes.
				if (containerName == null && session instanceof ScmPKCS11Session) {
					containerName = CCX509SecureMediaIO.findContainer((ScmPKCS11Session) session);
				}
				if (containerName != null) {
					container_bytes = session.read_container(containerName.getLabel(), containerName.getApplication());
				} else {
					container_bytes = session.read_container();
				}
			} finally {
				session.logout();
				session.close();
			}
			return new ByteArrayInputStream(container_bytes);
		} catch (ScmException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
	
	@Override
	public OutputStream get_output_stream() throws IOException {
		if (closed) {
			throw new IllegalStateException("Media is closed.");
		}
		// The stream takes its own PIN copy, so closing it does not clear this object's PIN.
		return new SecureMediaOutputStream(provider, slot, containerName, pin);
	}
	
	@Override
	public void invalidate_and_delete() throws IOException {
		if (closed) {
			throw new IllegalStateException("Media is closed.");
		}
		try {
			ScmSession session = provider.open_session(slot, false);
			try {
				session.login(pin);
				if (containerName == null && session instanceof ScmPKCS11Session) {
					containerName = CCX509SecureMediaIO.findContainer((ScmPKCS11Session) session);
				}
				if (containerName != null) {
					session.delete_container(containerName.getLabel(), containerName.getApplication());
				} else {
					session.delete_container();
				}
			} finally {
				session.logout();
				session.close();
			}
		} catch (ScmException e) {
			throw new IOException(e);
		}
	}

	@Override
	public int get_is_flags() {
		return 1;
	}

	@Override
	public int get_os_flags() {
		return 1;
	}
	
	public ScmProvider get_provider() {
		if (closed) {
			throw new IllegalStateException("Media is closed.");
		}
		return provider;
	}
	
	public ScmSlotId get_slot_id() {
		if (closed) {
			throw new IllegalStateException("Media is closed.");
		}
		return slot;
	}
	
	public char[] getPin() {
		if (closed) {
			throw new IllegalStateException("Media is closed.");
		}
		return pin;
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (pin != null) {
			Arrays.fill(pin, (char) 0);
		}
		super.finalize();
	}
}
