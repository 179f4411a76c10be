package ua.lorrivel.scm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 group MEDIA_DRIVER Media Drivers and Related Classes
 */

public class ScmMediaEnumerator {
    private ScmMediaEnumerator() { }

    /**
      Get list of all supported media.
    */
    static public Collection<? extends ScmMediaAddress> getAllAvailable() {
        // Types whose provider throws ScmException add nothing. The result keeps ScmMediaType
        // declaration order and is empty if no type yields media.
        ArrayList<ScmMediaAddress> mediaList = new ArrayList<ScmMediaAddress>();

        for (ScmMediaType mediaType: ScmMediaType.values()) {
            try {
                Collection<? extends ScmMediaAddress> media = getAvailableMedia(mediaType);
                mediaList.addAll(media);
            } catch (ScmException e) {
                // skip not supported provider
            }
        }

        return mediaList;
    }

    /**
      Get list of supported media for given media type.
    */
    static public Collection<? extends ScmMediaAddress> getAvailableMedia(ScmMediaType mediaType) throws ScmException {
        // provider class 2 is the PKCS#11 interface
        ScmPKCS11Provider provider = (ScmPKCS11Provider)ScmProviderFactory.getInstance(
            2,
            mediaType
        );
        // Stays true until one address is built. From then on the returned addresses hold this
        // provider, so it must not be closed here.
        boolean canCloseProvider = true;
        try {
            // An ScmException from listing and an empty slot list both fall through to the close
            // and the empty result below.
            ScmSlotId[] slots = provider.get_media_list();
            if (slots.length > 0) {
                ArrayList<ScmMediaAddress> mediaList = new ArrayList<ScmMediaAddress>();
                for (ScmSlotId slot : slots)
                    try {
                        ScmMediaInfo mediaInfo = provider.get_media_info(slot);
                        // Only initialized tokens are listed: flags 0x40D has bit 0x400 set and
                        // passes, 0x00D does not. A slot whose query throws is dropped and the
                        // rest are still read.
                        if ((mediaInfo.flags & ScmMediaInfo.CKF_TOKEN_INITIALIZED)!=0) {
                            mediaList.add(new ScmMediaAddress(provider, slot, mediaInfo));
                            canCloseProvider = false;   // prevent provider to close
                        }
                    } catch (Exception e1) {
                        // skip media that can't be queried
                    }
                
                if (canCloseProvider)
                    provider.close();
                
                return mediaList;
            }
        } catch (ScmException e1) {
            // no media available
        }

        if (canCloseProvider)
            provider.close();
        
        return Collections.emptyList();
    }
}
