package com.jalrero.cloud.barscryptor.client.crypto.token.builder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import sun.security.pkcs11.wrapper.PKCS11;

import ua.lorrivel.scm.ScmException;
import ua.lorrivel.scm.ScmMediaType;
import ua.lorrivel.scm.ScmProvider;
import ua.lorrivel.scm.ScmProviderFactory;

/**
 * Removes any PKCS11 module cached under libPath, then builds the provider, so a stale cached
 * module is not reused.
 */
@Slf4j
public class TokenProviderBuilderWithCacheClearing implements TokenProviderBuilder {

    @Override
    public ScmProvider build(ScmMediaType mediaType, String libPath) throws ScmException {
        ScmProvider instance;
        /*
         * Synchronize so that threads don't modify the cache concurrently
         * */
        synchronized (TokenProviderBuilderWithCacheClearing.class) {
            /*
             * Remove lib from sun.security.pkcs11 PKCS11 cache before getting the instance
             * */
            removeLibFromPkcs11Cache(libPath);
            instance = ScmProviderFactory.getInstance(2, mediaType, libPath);
        }
        return instance;
    }

    private void removeLibFromPkcs11Cache(String libPath) {
        try {
            // moduleMap is private and static, so it is reached by reflection and read with null
            // as the target; the entry is removed from the map itself.
            Field pkcs11CacheField = PKCS11.class.getDeclaredField("moduleMap");
            pkcs11CacheField.setAccessible(true);

            Map<String, PKCS11> cacheMap = (Map) pkcs11CacheField.get(null);
            // The cache is keyed by path string, so libPath must match the stored key exactly.
            PKCS11 cachedPkcs11 = cacheMap.remove(libPath);
            if (cachedPkcs11 != null) {
                /* Invoke finalize on the removed PKCS11 instance */
                Method method = cachedPkcs11.getClass().getDeclaredMethod("finalize");
                method.setAccessible(true);
                method.invoke(cachedPkcs11);
            }
        } catch (Exception e) {
            // Failures are only logged, and the build then goes ahead without clearing the cache.
            log.error("An error occurred when trying to clear PKCS11 object cache", e);
        }
    }
}
