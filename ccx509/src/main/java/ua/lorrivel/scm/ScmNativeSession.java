/*
 * Implements session operations by delegating to a shared ScmContext. Login, PIN changes and
 * container reads and writes go straight to the context, and the char-array overloads turn their
 * arrays into Strings first. Delete and certificate operations always throw ScmException. A static
 * weak map records the token of the most recently constructed session for each context, so
 * finalize closes the context's session only while this object is still the latest one.
 */
package ua.lorrivel.scm;

import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
    A place to live of various functions for access to media device.
*/
class ScmNativeSession implements ScmSession {
    protected ScmContext ctx;
    /**
     * Weak keys let an entry disappear once its context is no longer referenced elsewhere; every
     * access synchronizes on the map itself.
     */
    private static final Map<ScmContext, Object> current_tokens = new WeakHashMap<ScmContext, Object>();
    /**
     * Identity marker unique to this instance; finalize compares it with == rather than equals.
     */
    private final Object token = new Object();
    
    public ScmMediaType get_media_type() {
        return ctx.get_media_type();
    }
    
    public ScmNativeSession(ScmContext ctx) {
        this.ctx = ctx;
        // Putting this token replaces any earlier session's token for the same context, so an
        // older wrapper collected later will not close the new session.
        synchronized (current_tokens) {
            current_tokens.put(ctx, token);
        }
    }

    public void close() throws ScmException {
        ctx.close_session();
    }

    public void login(char[] pin) throws ScmException {
        login(new String(pin));
    }

    public void login(String pin) throws ScmException {
        try {
            ctx.login(pin);
        } catch (ScmException ex) {
            // Any failure reported by the context during login is rethrown as ScmPinCheckException
            // wrapping the original exception.
            throw new ScmPinCheckException(ex);
        }
    }

    public void logout() throws ScmException {
        ctx.logout();
    }

    public void change_pin(String old_pin, String new_pin) throws ScmException {
        ctx.change_pin(old_pin, new_pin);
    }

    public void change_pin(char[] old_pin, char[] new_pin) throws ScmException {
        ctx.change_pin(new String(old_pin), new String(new_pin));
    }

    public byte[] read_container() throws ScmException {
        return ctx.read_container();
    }

    public byte[] read_container(String label, String application) throws ScmException {
        return ctx.read_container(label, application);
    }

    public byte[] read_container_part(int offset, int size) throws ScmException {
        // Offset and size go to the context's three-argument read_container overload.
        return ctx.read_container(offset, size);
    }

    public void write_container(boolean in_private_space, byte[] data) throws ScmException {
        ctx.write_container(in_private_space, data);
    }

    public void write_container(boolean in_private_space, String label, String application, byte[] data) throws ScmException {
        ctx.write_container(in_private_space, label, application, data);
    }
	
    public void delete_container() throws ScmException {
        throw new ScmException("Видалення контейнеру не підтримується.");
    }

    public void delete_container(String label, String application) throws ScmException {
        throw new ScmException("Видалення контейнеру не підтримується.");
    }
	
	public void write_certificate(byte[] cert_bytes, byte[] skid, byte[] subject, byte[] issuer, byte[] serial) throws ScmException {
        throw new ScmException("Not implemented.");
	}

	public byte[] read_certificate(byte[] skid, byte[] issuer, byte[] serial) throws ScmException {
        throw new ScmException("Not implemented.");
	}
	public Vector<byte[]> read_certificate_list() throws ScmException {
        throw new ScmException("Not implemented.");
	}
    
    /**
     * This closes the session when the object is collected, unless a newer session has since been
     * opened on the same context. super.finalize runs even if closing
     * throws.
     */
    protected void finalize() throws Throwable {
        try {
            boolean current;
            synchronized (current_tokens) {
                // This is false when a newer session has registered its own token for this
                // context, or when the entry is gone.
                current = current_tokens.get(ctx) == token;
            }
            if (current) {
                ctx.close_session();
            }
        } finally {
            super.finalize();
        }
    }
}
