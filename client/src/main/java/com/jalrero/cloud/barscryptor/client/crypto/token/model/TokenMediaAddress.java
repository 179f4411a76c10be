/*
 * Holds one usable token medium: the provider that found it, its slot, and the media info read for
 * that slot.
 */
package com.jalrero.cloud.barscryptor.client.crypto.token.model;

import lombok.AllArgsConstructor;
import lombok.Data;

import ua.lorrivel.scm.ScmMediaInfo;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmSlotId;

@Data
@AllArgsConstructor
public class TokenMediaAddress {

    private ScmProvider provider;
    private ScmSlotId slotId;
    private ScmMediaInfo mediaInfo;

}
