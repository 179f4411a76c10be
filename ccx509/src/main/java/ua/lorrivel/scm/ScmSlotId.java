/*
 * Identifies one slot by its numeric handle, the media type of the provider that found it, and an
 * optional display name. toString prints the handle unsigned.
 */
package ua.lorrivel.scm;

public class ScmSlotId {

	protected long id;
	protected ScmMediaType media_type;
	protected String name;

	protected ScmSlotId(ScmMediaType media_type, long id, String name) {
		this.media_type = media_type;
		this.id = id;
		this.name = name;
	}

	protected ScmSlotId(ScmMediaType media_type, long id) {
		this.media_type = media_type;
		this.id = id;
		this.name = null;
	}

	public ScmMediaType get_media_type() {
		return media_type;
	}

	public long get_id() {
		return id;
	}

	public String get_name() {
		return name;
	}

	public String toString() {
		// Example: name "Reader" with id 1 gives "Reader:1", and a handle whose top bit is set
		// prints as a large positive number, not a negative one.
		if (name != null)
			return name + ":" + Long.toUnsignedString(get_id());
		else
			return Long.toUnsignedString(get_id());
	}

}
