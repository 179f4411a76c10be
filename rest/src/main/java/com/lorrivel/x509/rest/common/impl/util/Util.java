package com.lorrivel.x509.rest.common.impl.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;

public class Util {

    public static boolean isEmptyOrNull(String aString) {
        return aString == null || aString.isEmpty();
    }

    /**
     * The message of the exception, or its class name when it has none.
     */
    public static String getExceptionMessage(Throwable aThrowable) {
        return aThrowable.getMessage() != null ? aThrowable.getMessage() : aThrowable.getClass().getName();
    }

    public static String getIso8601Date(Date aDate) {
        return aDate == null ? "" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(aDate);
    }

    /**
     * Reads the stream to its end; aExpectedSize (0 when unknown) sizes the buffer.
     */
    public static byte[] toByteArray(InputStream aStream, int aExpectedSize) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(aExpectedSize > 0 ? aExpectedSize : 8192);
        aStream.transferTo(os);
        return os.toByteArray();
    }

    /**
     * The constant of aEnum named aName in any letter case.
     */
    public static <E extends Enum<E>> Optional<E> getEnumByName(Class<E> aEnum, String aName) {
        return Arrays.stream(aEnum.getEnumConstants()).filter(e -> e.name().equalsIgnoreCase(aName)).findFirst();
    }
}
