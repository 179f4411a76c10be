/*
 * Declares what a token provider offers: listing slots with media, reading media details, opening
 * sessions and release through close.
 */
package ua.lorrivel.scm;

public interface ScmProvider extends AutoCloseable {

	public ScmSlotId[] get_media_list() throws ScmException;

	public ScmMediaInfo get_media_info(ScmSlotId slot_id) throws ScmException;

	public ScmSession open_session(ScmSlotId slot_id, boolean read_only) throws ScmException;

	public void close();
	
	public ScmMediaType getMediaType();

}
