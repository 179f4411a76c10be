package com.lorrivel.ccx509;

/**
 * Ошибка работы с меткой времени.
 *
 * @see CCX509Exception
 */
public class CCX509TimeStampException extends CCX509Exception
{
    /**
     * Carries only a message. Use the two-argument form to keep the underlying cause.
     */
    public CCX509TimeStampException(String reason)
    {
        super(reason);
    }

    public CCX509TimeStampException(String reason, Throwable obj)
    {
        super(reason, obj);
    }
}
