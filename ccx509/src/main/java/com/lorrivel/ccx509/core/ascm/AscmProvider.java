package com.lorrivel.ccx509.core.ascm;

import com.lorrivel.ccx509.core.ctx.KeyMediaProvider;
import com.lorrivel.ccx509.core.ctx.KeyMediaProviderInfo;

/**
 * Провайдер носителей секретных ключей ЭСП.<b/>
 */
public interface AscmProvider
    extends KeyMediaProvider, KeyMediaProviderInfo {
}
