/*
 * Holds final references to a PKCS#11 provider, a slot identifier and that slot's media info, and
 * its toString joins them as provider@slot:manufacturer:model:label.
 */
package ua.lorrivel.scm;

public class ScmMediaAddress {
	
	ScmMediaAddress(ScmPKCS11Provider provider_obj, ScmSlotId slotid, ScmMediaInfo pmi) {
		provider = provider_obj;
		slotId = slotid;
		mediaInfo = pmi;
	}

	public ScmProvider getProvider() {
		return provider;
	}

	/**
	 * Returns the same object as getProvider, typed as ScmPKCS11Provider for callers in this
	 * package.
	 */
	ScmPKCS11Provider getPKCS11Provider() {
		return provider;
	}

	public ScmSlotId getSlotId() {
		return slotId;
	}

	public ScmMediaInfo getMediaInfo() {
		return mediaInfo;
	}

	@Override
	public String toString() {
		String adrs = provider.toString() + "@" + slotId.toString() + ":"
				+ mediaInfo.get_manufacturer() + ":" + mediaInfo.get_model() + ":" + mediaInfo.get_label();
		return adrs;
	}

	private final ScmPKCS11Provider provider;
	private final ScmSlotId slotId;
	private final ScmMediaInfo mediaInfo;
	
}
