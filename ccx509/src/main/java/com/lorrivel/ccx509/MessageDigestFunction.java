/*
 * A one-method contract that turns input bytes into a digest and may fail with IOException.
 */
package com.lorrivel.ccx509;

import java.io.IOException;

public interface MessageDigestFunction
{
    public byte[] digest(byte[] data) throws IOException;
}
