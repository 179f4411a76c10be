/*
 * Implements the provider interface by forwarding each call to one ScmContext built in the
 * constructor, either from the media type alone or from the type plus a library path. Sessions
 * opened here wrap that same context, so the provider and its sessions share state, and close
 * calls close_ctx on the context those sessions also hold.
 */
package ua.lorrivel.scm;

/**
 * Native JNI access to provider interface 
 */
class ScmNativeProvider implements ScmProvider 
{
    protected ScmContext ctx;
    
    public ScmNativeProvider(ScmMediaType media_type) throws ScmException {
        ctx = new ScmContext(media_type);
    }
    
    public ScmNativeProvider(ScmMediaType media_type, String path_to_pkcs11_dll) throws ScmException {
        ctx = new ScmContext(media_type, path_to_pkcs11_dll);
    }

    public ScmSlotId[] get_media_list() throws ScmException {
        return ctx.get_media_list();
    }

    public ScmMediaInfo get_media_info(ScmSlotId slot_id) throws ScmException {
        return ctx.get_media_info(slot_id);
    }

    public ScmSession open_session(ScmSlotId slot_id, boolean read_only) throws ScmException {
        // The session is opened on the shared context first, and only then is the wrapper built
        // around that same context object.
        ctx.open_session(slot_id, read_only);
        return new ScmNativeSession(ctx);
    }

    public void close() {
        ctx.close_ctx();
    }
    
    public ScmMediaType getMediaType() {
        return ctx.get_media_type();
    }
}
