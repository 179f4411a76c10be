/*
 * A three-level setting: USE and REQUIRE both count as enabled, only REQUIRE as required, and only
 * IGNORE as ignored.
 */
package com.lorrivel.ccx509;

public enum IgnoreUseRequire
{
    IGNORE,
    USE,
    REQUIRE;

    public boolean enabled()
    {
        return this == USE || this == REQUIRE;
    }

    public boolean required()
    {
        return this == REQUIRE;
    }

    public boolean ignore()
    {
        return this == IGNORE;
    }
}
