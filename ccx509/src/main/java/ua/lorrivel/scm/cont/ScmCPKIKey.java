/*
 * Holds one parsed key record. The fields are final and set once by the constructor, and data
 * keeps the array passed in without copying it, so later changes to that array show through.
 */
package ua.lorrivel.scm.cont;

/**
 * Ключовий запис контейнера cPKI (див. ScmCPKIKeyReader): тип ключа, дані ключа в тому вигляді,
 * в якому вони зберігаються в записі, і справжня довжина ключа в цих даних.
 */
public class ScmCPKIKey
{
    protected final short type;
    protected final byte[] data;
    protected final short real_size;

    public ScmCPKIKey(short type, byte[] data, short real_size)
    {
        this.type = type;
        this.data = data;
        this.real_size = real_size;
    }
}
