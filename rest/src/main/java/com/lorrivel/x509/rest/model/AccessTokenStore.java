/*
 * Keeps access tokens under random UUIDs; a token serves a fixed number of utilize calls until its
 * lifetime in seconds runs out, and lookups hide tokens that have expired.
 */
package com.lorrivel.x509.rest.model;

import com.lorrivel.x509.rest.common.core.IAccessToken;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Access tokens by uuid: each allows a number of uses within its uptime (seconds).
 */
public class AccessTokenStore {

    private static class AccessToken implements IAccessToken {

        private final AtomicInteger usesLeft;

        private final long expiresAt;

        AccessToken(int aUses, int aUptime) {
            usesLeft = new AtomicInteger(aUses);
            // The long literal keeps the product out of int overflow: 3,000,000 seconds times 1000
            // is beyond int's range but fine as a long.
            expiresAt = System.currentTimeMillis() + aUptime * 1000L;
        }

        boolean isOutdated() {
            return System.currentTimeMillis() > expiresAt;
        }

        @Override
        public boolean utilize() {
            // An outdated token never spends a use. getAndUpdate decrements atomically, stops at 0
            // and returns the old value: with one use, the first call sees 1 and succeeds and the
            // next sees 0 and fails, even when they run concurrently.
            return !isOutdated() && usesLeft.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0;
        }
    }

    private final Map<String, AccessToken> tokens = new ConcurrentHashMap<>();

    public String createAccessToken(int aUses, int aUptime) {
        // Expired tokens are purged only here, when a new token is made.
        tokens.values().removeIf(AccessToken::isOutdated);
        String uuid = UUID.randomUUID().toString();
        tokens.put(uuid, new AccessToken(aUses, aUptime));
        return uuid;
    }

    /**
     * Null for an unknown or outdated token.
     */
    public IAccessToken getAccessToken(String aUuid) {
        AccessToken token = aUuid == null ? null : tokens.get(aUuid);
        // A token can still expire between this lookup and a later utilize, which then returns
        // false.
        return token == null || token.isOutdated() ? null : token;
    }

    public void reset() {
        tokens.clear();
    }
}
