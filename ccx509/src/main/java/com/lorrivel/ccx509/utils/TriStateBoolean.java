package com.lorrivel.ccx509.utils;

/**
 * Перечислимый тип для представления значений c тремя состояниями
 */
public enum TriStateBoolean
{
    FALSE, TRUE, UNDEFINED;

    /**
     * Вернуть <code>true</code> если значение определено
     */
    public boolean isDefined()
    {
        return (this != UNDEFINED);
    }

    public static TriStateBoolean valueOf(boolean value)
    {
        return value ? TRUE : FALSE;
    }

    public static TriStateBoolean valueOf(Boolean value)
    {
        // Null maps to UNDEFINED, so an optional Boolean keeps its "not set" state.
        return value != null ? valueOf(value.booleanValue()) : UNDEFINED;
    }

    /**
     * Вернуть <code>boolean</code> значение.
     * @throws IllegalStateException если значение эквивалентно UNDEFINED
     */
    public boolean asBoolean()
    {
        // This throws for UNDEFINED. Use asBoolean(boolean) where that state is possible.
        switch (this)
        {
            case TRUE: return true;
            case FALSE: return false;
            case UNDEFINED: throw new IllegalStateException("Невозможно преобразовать значение UNDEFINED в тип boolean.");
            // This branch is unreachable with the three constants, but without it the switch would
            // not return or throw on every path, and the method would not compile.
            default: throw new IllegalStateException("Недопустимое значение TriState:" + this);
        }
    }

    /**
     * Вернуть <code>boolean</code> значение или <code>defaultValue</code>,
     * если значение эквивалентно UNDEFINED.
     */
    public boolean asBoolean(boolean defaultValue)
    {
        switch (this)
        {
            case TRUE: return true;
            case FALSE: return false;
            case UNDEFINED: return defaultValue;
            default: throw new IllegalStateException("Недопустимое значение TriState:" + this);
        }
    }
}
