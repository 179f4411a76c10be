/*
 * Wraps a native SCM context from the cphscm library. A constructor asks native code to create a
 * context for the given media type and keeps the returned handle in hCtx. The native instance
 * methods then act on that context. The context is released through close_ctx, which close() calls
 * for try-with-resources use and finalize calls as a fallback.
 */
package ua.lorrivel.scm;

class ScmContext implements AutoCloseable
{
    /**
     * Holds the int returned by the native create call, widened to long.
     */
    protected long hCtx;                     ///< SCM context
    protected ScmMediaType media_type;      ///< Currently used media type
    
    static {
        System.loadLibrary("cphscm");
    }
    
    public static final native String map_status_to_text(int error_code);

    public static native int cphscm_create_ctx(int media_id) throws ScmException ;
    public static native int cphscm_create_ctx_pkcs11_generic(int media_id, String path_to_pkcs11_dll) throws ScmException ;  

    public native void close_ctx();
    public native ScmSlotId[] get_media_list() throws ScmException;
    public native ScmMediaInfo get_media_info(ScmSlotId slot_id) throws ScmException;
    public native void open_session(ScmSlotId slot_id, boolean read_only) throws ScmException;
    public native void close_session() throws ScmException;
    public native void login(String pin) throws ScmException;
    public native void logout() throws ScmException;
    public native void change_pin(String old_pin, String new_pin) throws ScmException;
    public native int get_container_size() throws ScmException;
    public native byte[] read_container() throws ScmException;
    public native byte[] read_container(String path, String pin) throws ScmException; 
    public native byte[] read_container(int offset, int size) throws ScmException;
    public native void write_container(boolean create_new, byte[] data) throws ScmException;
    public native void write_container(boolean create_new, String path, String old_pin, byte[] data) throws ScmException; 
    public native void delete_container() throws ScmException;
    
    public ScmContext(ScmMediaType media_type) throws ScmException {
        this.media_type = media_type;
        // Only the media type's numeric id is passed into native code; the object itself is kept
        // in media_type.
        hCtx = cphscm_create_ctx(media_type.getId());
    }
    
    public ScmContext(ScmMediaType media_type, String path_to_pkcs11_dll) throws ScmException {
        this.media_type = media_type;
        // Same as above, but also passes the PKCS#11 module path to the generic create call.
        hCtx = cphscm_create_ctx_pkcs11_generic(media_type.getId(), path_to_pkcs11_dll);
    }
    
    public ScmMediaType get_media_type() { return media_type; }

    @Override
    protected void finalize() throws Throwable {
        try {
            close_ctx();    
        } finally {
            super.finalize();
        }
    }
    
    @Override
    public void close() {
        close_ctx();
    }

}
