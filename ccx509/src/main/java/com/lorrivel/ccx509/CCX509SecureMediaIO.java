/*
 * Reads, writes and deletes a key container held on a secure medium addressed by an SCM provider
 * and slot. Each operation opens its own session, logs in with a private copy of the PIN and
 * resolves the container name if it is still unknown. It then logs out and closes the session in a
 * finally block. The resolved name is cached on the object, so later reads, deletes and new output
 * streams reuse it. Writes are buffered in memory and reach the medium only on flush or close.
 * close and destroy zero the PIN, after which the stream, delete and getter methods throw
 * IllegalStateException.
 */
package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.ascm.AscmContainerName;
import com.lorrivel.ccx509.core.ascm.AscmHelper;
import com.lorrivel.ccx509.core.ctx.Crc32Engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.security.auth.Destroyable;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmPKCS11Session;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSession;
import ua.lorrivel.scm.ScmSlotId;

public class CCX509SecureMediaIO implements CCX509KeyContainerIO, Destroyable, Closeable {

	ScmSlotId slot;
	char[] pin;
	ScmProvider provider;
	private AscmContainerName containerName;
	protected boolean closed;

    public static final AscmContainerName oldScmContainerName = new AscmContainerName( "key_container", "ccx509" );
    public static final AscmContainerName newScmContainerName = new AscmContainerName( "key_container", null );
    /**
     * Candidate names handed to AscmHelper.findContainer: two labelled key_container, one with
     * application ccx509 and one with none, plus the helper's own name.
     */
    public static final AscmContainerName knownContainerNames[] = new AscmContainerName[] { oldScmContainerName, newScmContainerName, AscmHelper.iitContainerName };

	/**
	 * Callers treat a null result as no named container and fall back to the unnamed read, write
	 * and delete calls.
	 */
	protected static final AscmContainerName findContainer( ScmPKCS11Session session ) {
		return AscmHelper.findContainer( session, knownContainerNames );
	}

	/**
	 * Collects all written bytes in memory; the medium sees them only when flush or close runs.
	 */
	protected static class SecureMediaOutputStream extends ByteArrayOutputStream {
		ScmSlotId slot;
		char[] pin;
		ScmProvider provider;
		boolean content_flushed;
		int content_hash;
		private AscmContainerName containerName;
		private boolean closed = false;

		public SecureMediaOutputStream( ScmProvider provider, ScmSlotId slot, char[] pin ) {
			super();
			this.provider = provider;
			this.slot = slot;
			// Keeps its own PIN copy, so zeroing it on close leaves the caller's array untouched.
			this.pin = (null == pin) ? null : Arrays.copyOf( pin, pin.length );
			this.content_flushed = false;
			this.containerName = null;
		}
		public SecureMediaOutputStream( ScmProvider provider, ScmSlotId slot, AscmContainerName containerName, char[] pin ) {
			super();
			this.provider = provider;
			this.slot = slot;
			this.pin = (null == pin) ? null : Arrays.copyOf( pin, pin.length );
			this.content_flushed = false;
			this.containerName = containerName;
		}
		@Override
		public void flush() throws IOException {
			try {
				super.flush();
				byte content[] = this.toByteArray();
				Crc32Engine engine = new Crc32Engine();
				engine.update( content );
				int crc32 = engine.getCrc32();
				// Writes on the first flush, even of an empty buffer, and afterwards only when the
				// CRC32 of the whole buffer has changed. Two flushes with no writes between them
				// send one container.
				if( !this.content_flushed || crc32 != this.content_hash ) {
					ScmSession session = provider.open_session( slot, false );
					try {
						session.login( pin );
						if( null == this.containerName && session instanceof ScmPKCS11Session ) {
							this.containerName = CCX509SecureMediaIO.findContainer( (ScmPKCS11Session)session );
						}
						if( null != this.containerName ) {
							session.write_container( true, this.containerName.getLabel(), this.containerName.getApplication(), content );
						} else {
							session.write_container( true, content );
						}
					} finally {
						// Logout and close run even if the write fails. The flushed flag and hash
						// below are set only on success, so a failed write is retried by the next
						// flush.
						session.logout();
						session.close();
					}
					this.content_flushed = true;
					this.content_hash = crc32;
				}
			} catch( ScmException e ) {
				throw new IOException( e );
			}
		}

		@Override
		public void close() throws IOException {
			// Runs once. The PIN is zeroed and the stream marked closed even if the final flush
			// throws, so a failing close is not retried.
			if( !this.closed ) {
				try {
					flush();
					super.close();
				} finally {
					if( null != this.pin ) {
						Arrays.fill( this.pin, (char)0 );
						this.pin = null;
					}
					this.closed = true;
				}
			}
		}
	}

	public CCX509SecureMediaIO( ScmProvider provider, ScmSlotId slot, char[] password ) {
		this.provider = provider;
		this.slot = slot;
		this.pin = (null == password) ? null : Arrays.copyOf( password, password.length );
		this.closed = false;
	}

	public CCX509SecureMediaIO( ScmProvider provider, ScmSlotId slot, String password ) {
		this( provider, slot, (password==null) ? null : password.toCharArray() );
	}

	public InputStream get_input_stream() throws IOException {
		if( this.closed ) throw new IllegalStateException( "Media is closed." );
        try {
        	byte[] container_bytes;
            ScmSession session = provider.open_session( slot, true );
            try {
                session.login( pin );
                // The name found here is stored on the media object and passed to every output
                // stream created afterwards.
                if( null == this.containerName && session instanceof ScmPKCS11Session ) {
                	this.containerName = CCX509SecureMediaIO.findContainer( (ScmPKCS11Session)session );
                }
                if( this.containerName != null ) {
                	container_bytes = session.read_container( this.containerName.getLabel(), this.containerName.getApplication() );
                } else {
                	container_bytes = session.read_container();
                }
            } finally {
                session.logout();
                session.close();
            }
            return new ByteArrayInputStream( container_bytes );
        } catch( ScmException e ) {
            throw new IOException( e.getMessage(), e );
        }
	}

	public OutputStream get_output_stream() throws IOException {
		if( this.closed ) throw new IllegalStateException( "Media is closed." );
		// Passes whatever name is cached so far, possibly null, in which case the stream looks the
		// container up on its first flush.
		return new SecureMediaOutputStream( provider, slot, this.containerName, this.pin );
	}

	@Override
	public void invalidate_and_delete() throws IOException {
		if( this.closed ) throw new IllegalStateException( "Media is closed." );
        try {
            ScmSession session = provider.open_session( slot, false );
            try {
                session.login( pin );
                if( null == this.containerName && session instanceof ScmPKCS11Session ) {
                	this.containerName = CCX509SecureMediaIO.findContainer( (ScmPKCS11Session)session );
                }
                if( this.containerName != null ) {
                	session.delete_container( this.containerName.getLabel(), this.containerName.getApplication() );
                } else {
                	session.delete_container();
                }
            } finally {
                session.logout();
                session.close();
            }
        } catch( ScmException e ) {
            throw new IOException( e );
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
		if( this.closed ) throw new IllegalStateException( "Media is closed." );
		return this.provider;
	}

	public ScmSlotId get_slot_id() {
		if( this.closed ) throw new IllegalStateException( "Media is closed." );
		return this.slot;
	}

	/**
	 * Returns the internal array, not a copy, so close zeroes what callers hold.
	 */
	public char[] getPin() {
		if( this.closed ) throw new IllegalStateException( "Media is closed." );
		return this.pin;
	}

	@Override
	public void close() {
		if( !this.closed ) {
			if( null != this.pin ) {
				Arrays.fill( this.pin, (char)0 );
				this.pin = null;
			}
			this.closed = true;
		}
	}

	@Override
	public void destroy() {
		close();
	}

	@Override
	public boolean isDestroyed() {
		// Also true for a media built with a null password, not only after close.
		return this.pin == null;
	}
}
