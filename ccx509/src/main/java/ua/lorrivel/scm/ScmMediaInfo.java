/*
 * Holds a snapshot of one crypto medium's properties, filled once through a constructor and read
 * through getters, with toString rendering a multi-line summary. The flag constants match the
 * PKCS#11 token-info flag bits, so get_flags() can be tested against them bit by bit.
 */
package ua.lorrivel.scm;

public class ScmMediaInfo
{
    /**
     * Single-bit masks. Test one with (get_flags() & CKF_LOGIN_REQUIRED) != 0; for example, flags
     * 0x40C has it set, since 0x40C & 0x4 = 0x4.
     */
    public static final int CKF_RNG = 0x00000001;
    public static final int CKF_WRITE_PROTECTED = 0x00000002;
    public static final int CKF_LOGIN_REQUIRED = 0x00000004;
    public static final int CKF_USER_PIN_INITIALIZED = 0x00000008;
    public static final int CKF_RESTORE_KEY_NOT_NEEDED = 0x00000020;
    public static final int CKF_CLOCK_ON_TOKEN = 0x00000040;
    public static final int CKF_PROTECTED_AUTHENTICATION_PATH = 0x00000100;
    public static final int CKF_DUAL_CRYPTO_OPERATIONS = 0x00000200;
    public static final int CKF_TOKEN_INITIALIZED = 0x00000400;
    public static final int CKF_SECONDARY_AUTHENTICATION = 0x00000800;
    public static final int CKF_USER_PIN_COUNT_LOW = 0x00010000;
    public static final int CKF_USER_PIN_FINAL_TRY = 0x00020000;
    public static final int CKF_USER_PIN_LOCKED = 0x00040000;
    public static final int CKF_USER_PIN_TO_BE_CHANGED = 0x00080000;

    /**
     * The numeric fields are long, so the int constructor widens its arguments and both
     * constructors store the same values for the same inputs.
     */
    protected long free_private_memory;
    protected long free_public_memory;
    protected String manufacturer;
    protected String label;
    protected String model;
    protected String serial_number;
    protected long flags;
    protected long min_pin_length;
    protected long max_pin_length;
    protected ScmMediaType media_type;

    /**
     * Parameter order puts model before label, while the fields are assigned by name; both are
     * String, so swapping them at a call site still compiles.
     */
    public ScmMediaInfo(
            int free_private_memory, int free_public_memory,
            String manufacturer, String model, String label, String serial_number,
            int flags, int min_pin_length, int max_pin_length, ScmMediaType media_type)
    {
        this.free_private_memory = free_private_memory;
        this.free_public_memory = free_public_memory;
        this.manufacturer = manufacturer;
        this.label = label;
        this.model = model;
        this.serial_number = serial_number;
        this.flags = flags;
        this.min_pin_length = min_pin_length;
        this.max_pin_length = max_pin_length;
        this.media_type = media_type;
    }

    /**
     * Chosen when any numeric argument is long, because the int overload then does not apply: long
     * does not narrow to int implicitly.
     */
    public ScmMediaInfo(
            long free_private_memory, long free_public_memory,
            String manufacturer, String model, String label, String serial_number,
            long flags, long min_pin_length, long max_pin_length, ScmMediaType media_type)
    {
        this.free_private_memory = free_private_memory;
        this.free_public_memory = free_public_memory;
        this.manufacturer = manufacturer;
        this.label = label;
        this.model = model;
        this.serial_number = serial_number;
        this.flags = flags;
        this.min_pin_length = min_pin_length;
        this.max_pin_length = max_pin_length;
        this.media_type = media_type;
    }

    public long get_free_private_memory()
    {
        return this.free_private_memory;
    }

    public long get_free_public_memory()
    {
        return this.free_public_memory;
    }

    public String get_manufacturer()
    {
        return this.manufacturer;
    }

    public String get_label()
    {
        return this.label;
    }

    public String get_model()
    {
        return this.model;
    }

    public String get_serial_number()
    {
        return this.serial_number;
    }

    public long get_flags()
    {
        return this.flags;
    }

    public long get_min_pin_length()
    {
        return this.min_pin_length;
    }

    public long get_max_pin_length()
    {
        return this.max_pin_length;
    }

    public ScmMediaType get_media_type()
    {
        return this.media_type;
    }

    /**
     * Covers manufacturer, model, serial, label, flags and the two memory sizes, each line ending
     * in a newline; PIN lengths and media type are left out.
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Manufacturer: " + get_manufacturer() + "\n");
        sb.append("Model: " + get_model() + "\n");
        sb.append("Serial: " + get_serial_number() + "\n");
        sb.append("Label: " + get_label() + "\n");
        // Long.toHexString gives lowercase digits with no zero padding, so flags 0x40C print as
        // 0x40c.
        sb.append("Flags: 0x"  + Long.toHexString(get_flags()) + "\n");
        sb.append("Free private memory: " + get_free_private_memory() + "\n");
        sb.append("Free public memory: " + get_free_public_memory() + "\n");
        return sb.toString();
    }
}
