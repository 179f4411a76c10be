/*
 * Lists token media across every supported media type. getAllAvailable asks the shared
 * TokenProviderFactory for the providers of each type, each provider lists its slots, and each
 * slot whose media info passes a flag test becomes a TokenMediaAddress. A failure for a provider
 * or a slot is logged and that provider or slot is skipped, so the result is never null but may be
 * empty.
 */
package com.jalrero.cloud.barscryptor.client.crypto.token;

import com.jalrero.cloud.barscryptor.client.crypto.token.model.TokenMediaAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.lang.Nullable;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSlotId;

@Slf4j
public class TokenEnumerator {

    /**
     * One factory instance shared by all static calls, so its architecture check runs once, when
     * this class is loaded.
     */
    private static TokenProviderFactory tokenProviderFactory = new TokenProviderFactory();

    @NonNull
    public static List<? extends TokenMediaAddress> getAllAvailable() {
        List<TokenMediaAddress> mediaList = new ArrayList<>();
        for (ScmMediaType mediaType : TokenProviderFactory.SUPPORTED_MEDIA_TYPES) {
            List<TokenMediaAddress> media = getAvailableMedia(mediaType);
            mediaList.addAll(media);
        }
        return mediaList;
    }

    @NonNull
    private static List<TokenMediaAddress> getAvailableMedia(@NonNull ScmMediaType mediaType) {
        return tokenProviderFactory.provideFor(mediaType).stream()
            .map(TokenEnumerator::getAvailableMediaForProvider)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
    }

    @NonNull
    private static List<TokenMediaAddress> getAvailableMediaForProvider(@Nullable ScmProvider provider) {
        List<TokenMediaAddress> mediaList = new ArrayList<>();
        if (provider != null) {
            try {
                ScmSlotId[] slots = provider.get_media_list();
                for (ScmSlotId slot : slots) {
                    TokenMediaAddress mediaAddress = getMediaForSlot(slot, provider);
                    if (mediaAddress != null)
                        mediaList.add(mediaAddress);
                }
            } catch (ScmException e) {
                // Only get_media_list can reach this catch, since getMediaForSlot catches its own
                // exceptions; this provider then contributes no media.
                log.error("An error occurred when trying to get media list for provider " + provider.toString(), e);
            }
        }
        return mediaList;
    }

    @Nullable
    private static TokenMediaAddress getMediaForSlot(@NonNull ScmSlotId slot, @NonNull ScmProvider provider) {
        // Stays null both when the flag is clear and when reading the media info fails; the caller
        // drops the nulls.
        TokenMediaAddress mediaAddress = null;
        try {
            ScmMediaInfo mediaInfo = provider.get_media_info(slot);
            // keep only slots whose media info has flag 0x400 set
            if ((mediaInfo.get_flags() & 0x400L) != 0) {
                mediaAddress = new TokenMediaAddress(provider, slot, mediaInfo);
            }
        } catch (Exception e) {
            log.error("An error occurred when trying to get media address for slot " + slot + ", provider = " + provider, e);
        }
        return mediaAddress;
    }
}
