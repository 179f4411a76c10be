package ua.lorrivel.scm;

/**
    Detailed information about media of data container or certificate storage
*/

public class ScmMediaInfo {
    /**
       CK_TOKEN_INFO structure definition borrowed from cryptoki.h of
       pkcs#11 platform header files.
       * The flags parameter is defined as follows: <br>
       *  <code>
       * <table>
       *   <tr><td>CKF_RNG</td>
       *   <td>If this flag is set the token has its own random number
       *   generator.</td></tr>
       *   <tr><td>CKF_WRITE_PROTECTED</td>
       *   <td>If this flag is set the token is write protected.</td></tr>
       *   <tr><td>CKF_LOGIN_REQUIRED</td>
       *   <td>If this flag is set the user must login to access
       *   sensitive information stored on the token for the user like
       *   private key data.</td></tr>
       *   <tr><td>CKF_USER_PIN_INITIALIZED</td>
       *   <td>If this flag is set the user PIN value has been
       *   initialized. This does not require the user to be logged
       *   in.</td></tr>
       *   <tr><td>CKF_RESTORE_KEY_NOT_NEEDED</td>
       *   <td>If this flag is set the token has no secure key memory and
       *   during a reset the master key needed to recover encrypted
       *   keys will be erased.  When the token is restored to factory
       *   settings the only keys lost are ones created by the user.</td></tr>
       *   <tr><td>CKF_CLOCK_ON_TOKEN</td>
       *   <td>If this flag is set the token has an on-board real-time
       *   clock.</td></tr>
       *   <tr><td>CKF_PROTECTED_AUTHENTICATION_PATH</td>
       *   <td>If this flag is set there is some interface on the
       *   device that must be used to input the user PIN.  Therefore
       *   the user can not pass the PIN as a part of a function
       *   call.</td></tr>
       *   <tr><td>CKF_DUAL_CRYPTO_OPERATIONS</td>
       *   <td>If this flag is set a single session with the token can
       *   perform dual simultaneous cryptographic operations (digest
       *   and encrypt; decrypt and digest; sign and encrypt; and
       *   decrypt and sign).
       *   <tr><td>CKF_TOKEN_INITIALIZED</td>
       *   <td>If this flags is set the token has been initialized using
       *   C_InitializeToken or an equivalent mechanism outside the scope
       *   of PKCS #11. Calling C_InitializeToken when this flag is set
       *   will cause the token to be reinitialized.
       *   <tr><td>CKF_SECONDARY_AUTHENTICATION</td>
       *   <td>If this flag is set the token has another authentication mechanism
       *   <tr><td>CKF_USER_PIN_COUNT_LOW</td>
       *   <td>If this flag is set the count of errors during logging is low
       *   <tr><td>CKF_USER_PIN_FINAL_TRY</td>
       *   <td>If this flag is set the current authentication try is last
       *   <tr><td>CKF_USER_PIN_LOCKED</td>
       *   <td>If this flag is set the user PIN is locked (blocked)
       *   <tr><td>CKF_USER_PIN_TO_BE_CHANGED</td>
       *   <td>If this flag is set the user PIN must be changed
       * </table>
       *  </code>
    */
    public static final int CKF_RNG                     =0x00000001;
    /**
     * Each constant is a single bit, so flags combine with OR and are tested with (flags & X) !=
     * 0. For example, 0x406 means initialized, login required and write protected.
     */
    public static final int CKF_WRITE_PROTECTED         =0x00000002;
    public static final int CKF_LOGIN_REQUIRED          =0x00000004;
    public static final int CKF_USER_PIN_INITIALIZED    =0x00000008;
    /**
     * Bit 0x10 has no constant here, so code testing these constants never looks at it.
     */
    public static final int CKF_RESTORE_KEY_NOT_NEEDED  =0x00000020;
    public static final int CKF_CLOCK_ON_TOKEN          =0x00000040;
    public static final int CKF_PROTECTED_AUTHENTICATION_PATH
                                                        =0x00000100;
    public static final int CKF_DUAL_CRYPTO_OPERATIONS  =0x00000200;
    /**
     * ScmMediaEnumerator lists only media that have this bit set.
     */
    public static final int CKF_TOKEN_INITIALIZED       =0x00000400;
    public static final int CKF_SECONDARY_AUTHENTICATION=0x00000800;
    /**
     * The PIN status bits sit above bit 15, apart from the lower bits. For example, 0x00030000
     * means both a low error count and a final try.
     */
    public static final int CKF_USER_PIN_COUNT_LOW      =0x00010000;
    public static final int CKF_USER_PIN_FINAL_TRY      =0x00020000;
    public static final int CKF_USER_PIN_LOCKED         =0x00040000;
    public static final int CKF_USER_PIN_TO_BE_CHANGED  =0x00080000;

    /**
       The free amount of memory in the token--may be the special value
       CK_UNAVAILABLE_INFORMATION to indicate that the token doesn't know,
       or -1 to indicate that the token do not support the feature.
    */
    protected long free_private_memory;
    /**
       The free amount of memory in the token--may be the special value
       CK_UNAVAILABLE_INFORMATION to indicate that the token doesn't know,
       or -1 to indicate that the token do not support the feature.
    */
    protected long free_public_memory;
    /**
       Manufacturer ID
    */
    protected String manufacturer;
    /**
       Application defined label, assigned during token initialization
    */
    protected String label;
    /**
       Model ID
    */
    protected String model;
    /**
       The serial number of the token. Blank padded. 
    */
    protected String serial_number;
    /**
       Media flags. This element contains bitmask of flags described
       below: <code>
       <table>
            <tr><td>CKF_RNG</td>
            <td>If this flag is set the token has its own random number
            generator.</td></tr>
            <tr><td>CKF_WRITE_PROTECTED</td>
            <td>If this flag is set the token is write protected.</td></tr>
            <tr><td>CKF_LOGIN_REQUIRED</td>
            <td>If this flag is set the user must login to
            access sensitive information stored on the token for
            the user like private key data.</td></tr>
            <tr><td>CKF_USER_PIN_INITIALIZED</td>
            <td>If this flag is set the user PIN value has been initialized.
            This does not require the user to be logged in.</td></tr>
            <tr><td>CKF_RESTORE_KEY_NOT_NEEDED</td>
            <td>If this flag is set the token has no secure key memory and
            during a reset the master key needed to recover encrypted keys
            will be erased.  When the token is restored to factory settings
            the only keys lost are ones created by the user.</td></tr>
            <tr><td>CKF_CLOCK_ON_TOKEN</td>
            <td>If this flag is set the token has an on-board real-time
            clock.</td></tr>
            <tr><td>CKF_PROTECTED_AUTHENTICATION_PATH</td>
            <td>If this flag is set there is some interface on the
            device that must be used to input the user PIN.
            Therefore the user can not pass the PIN as a part of
            a function call.</td></tr>
            <tr><td>CKF_DUAL_CRYPTO_OPERATIONS</td>
            <td>If this flag is set a single session with the token can
            perform dual simultaneous cryptographic operations
            (digest and encrypt; decrypt and digest; sign and encrypt;
            and decrypt and sign).</td></tr>
            <tr><td>CKF_TOKEN_INITIALIZED</td>
            <td>If this flags is set the token has been initialized using
            C_InitializeToken or an equivalent mechanism outside
            the scope of PKCS #11.
            Calling C_InitializeToken when this flag is set
            will cause the token to be reinitialized.</td></tr>
            <tr><td>CKF_SECONDARY_AUTHENTICATION</td>
            <td>If this flag is set the token has another authentication mechanism</td></tr>
            <tr><td>CKF_USER_PIN_COUNT_LOW</td>
            <td>If this flag is set the count of errors during logging is low</td></tr>
            <tr><td>CKF_USER_PIN_FINAL_TRY</td>
            <td>If this flag is set the current authentication try is last</td></tr>
            <tr><td>CKF_USER_PIN_LOCKED</td>
            <td>If this flag is set the user PIN is locked (blocked)</td></tr>
            <tr><td>CKF_USER_PIN_TO_BE_CHANGED</td>
            <td>If this flag is set the user PIN must be changed</td></tr>
       </table> 
       </code>
    */
    protected long flags;
    /**
       Minimum PIN length in symbols or -1 when can not be determined.
    */
    protected long min_pin_length;
    /**
       Maximum PIN length in symbols or -1 when can not be determined.
    */
    protected long max_pin_length;
    /**
       Media type identifier
    */
    protected ScmMediaType media_type;

    /**
     * Each int argument widens to long by sign extension, so -1 for an unknown PIN length or
     * unsupported memory stays -1. Strings and media_type are stored as given, with no null check.
     */
    public ScmMediaInfo(
        int free_private_memory,
        int free_public_memory,
        String manufacturer,
        String model,
        String label,
        String serial_number,
        int flags,
        int min_pin_length,
        int max_pin_length,
        ScmMediaType media_type
        ) {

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
     * This does the same assignments as the int form. The parameter order puts model before label,
     * so swapping the two arguments compiles and silently exchanges the fields.
     */
    public ScmMediaInfo(
        long free_private_memory,
        long free_public_memory,
        String manufacturer,
        String model,
        String label,
        String serial_number,
        long flags,
        long min_pin_length,
        long max_pin_length,
        ScmMediaType media_type
        ) {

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
     * Getters return the stored values unchanged. With no setters, the fields change only through
     * subclasses or code in this package.
     */
    public long get_free_private_memory(){ return free_private_memory; }
    public long get_free_public_memory() { return free_public_memory; }
    public String get_manufacturer() { return manufacturer; }
    public String get_label() { return label; }
    public String get_model() { return model; }
    public String get_serial_number() { return serial_number; }
    /**
     * Test this against the CKF_ constants. The int constants widen to long before the AND, and
     * since all of them are positive the upper half stays zero.
     */
    public long get_flags() { return flags; }
    public long get_min_pin_length() { return min_pin_length; }
    public long get_max_pin_length() { return max_pin_length; }
    public ScmMediaType get_media_type() { return media_type; }
}
