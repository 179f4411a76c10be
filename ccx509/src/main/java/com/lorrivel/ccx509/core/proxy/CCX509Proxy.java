/*
 * Pairs a CCX509ProxySpi with a CCX509Config and reports which kinds of request may go through it.
 * Each flag is true only when a proxy is present and the config enables that kind, and
 * dispatch_request hands the bytes straight to the proxy.
 */
package com.lorrivel.ccx509.core.proxy;

import com.lorrivel.ccx509.core.config.CCX509Config;
import com.lorrivel.ccx509.proxy.CCX509ProxySpi;

import java.io.IOException;

public class CCX509Proxy
{
    private CCX509ProxySpi proxySpi;
    private CCX509Config config;
    public CCX509Proxy(CCX509Config cfg, CCX509ProxySpi proxy)
    {
        proxySpi = proxy;
        config = cfg;
    }
    public CCX509Proxy()
    {
        // With no proxy, every enabled check returns false without touching the null config,
        // because proxySpi is tested first.
        proxySpi = null;
        config = null;
    }
    public byte[] dispatch_request(byte[] proxy_request_bytes) throws IOException
    {
        return proxySpi.dispatch_request(proxy_request_bytes);
    }
    public final boolean ldapProxyEnabled() {
        if (proxySpi != null && config.getUseLdapProxy()) {
            return true;
        }
        return false;
    }
    public final boolean ocspProxyEnabled() {
        if (proxySpi != null && config.getUseOcspProxy()) {
            return true;
        }
        return false;
    }
    public final boolean tsaProxyEnabled() {
        if (proxySpi != null && config.getUseTsaProxy()) {
            return true;
        }
        return false;
    }
    public final CCX509ProxySpi getProxy()
    {
        return proxySpi;
    }
}
