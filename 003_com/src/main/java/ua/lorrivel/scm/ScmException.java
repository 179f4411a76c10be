/*
 * Defines the checked exception for this package, which carries an optional text, an optional
 * integer status and a PKCS#11 return code. Constructors given a PKCS11Exception cause copy its
 * code into errorCode, while the two explicit-code constructors take the code directly. getMessage
 * builds the text it shows when called: the stored text, else text for the status, else text for
 * the PKCS#11 cause. PKCS#11 text comes from a static Ukrainian lookup table, with a hex fallback
 * for unknown codes.
 */
package ua.lorrivel.scm;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.Hashtable;

public class ScmException extends Exception
{
	private static final long serialVersionUID = -1606525132298668982L;
	/**
	 * Zero means no status. getMessage uses it only when message is null, and a non-zero value
	 * then takes priority over any PKCS#11 cause.
	 */
	protected int status;
	/**
	 * Kept apart from Throwable's own message, since no constructor passes text to super. Only the
	 * getMessage override below shows it.
	 */
	protected String message;
    /**
     * Final, so every constructor must assign it exactly once. Zero stands for no PKCS#11 code.
     */
    private final long errorCode;
	
	public ScmException()
	{
		super();
		message = null;
		status = 0;
		errorCode = 0;
	}
	public ScmException(String m)
	{
		super();
		message = m;
		status = 0;
		errorCode = 0;
	}
	public ScmException(int s)
	{
		super();
		message = null;
		status = s;
		errorCode = 0;
	}
	/**
	 * A cause that is not a PKCS11Exception, or is null, leaves errorCode at 0.
	 */
	public ScmException(Throwable t)
	{
		super(t);
		message = null;
		status = 0;
        // Copying the code here lets callers use getErrorCode without unwrapping the cause.
        if ((t != null) && (t instanceof PKCS11Exception))
        {
            PKCS11Exception p11e = (PKCS11Exception)t;
            errorCode = p11e.getErrorCode();
        }
        else
            errorCode = 0;
    }
	public ScmException(String m, Throwable t)
	{
		super(t);
		message = m;
		status = 0;
        if ((t != null) && (t instanceof PKCS11Exception))
        {
            PKCS11Exception p11e = (PKCS11Exception)t;
            errorCode = p11e.getErrorCode();
        }
        else
            errorCode = 0;
    }
    
    /**
     * Stores the given code whatever the cause's type. getMessage reads the code from the cause,
     * not from this field, so this value never appears in the text.
     */
    public ScmException(long p11ErrorCode, String m, Throwable t) {
        super(t);
        message = m;
        status = 0;
        errorCode = p11ErrorCode;
    }

    /**
     * message keeps its default null, so getMessage falls back to the cause's PKCS#11 text, or
     * returns null if the cause is something else.
     */
    public ScmException(long p11ErrorCode, Throwable t) {
        super(t);
        status = 0;
        errorCode = p11ErrorCode;
    }

    /**
     * Returns 0 for the no-argument, text-only and status-only constructors.
     */
    public long getErrorCode() {
        return errorCode;
    }
	public int get_status()
	{
		return status;
	}
	/**
	 * Resolves the text in this order: stored text with a PKCS#11 reason appended, else status
	 * text, else the PKCS#11 cause's text. Returns null when there is no text, the status is 0 and
	 * the cause is not a PKCS11Exception.
	 */
	@Override
	public String getMessage()
	{
		String s;
		if (message == null)
		{
			s = null;
			// Status text comes from ScmContext.map_status_to_text, and the cause is not consulted
			// on this branch.
			if (status != 0)
				s = ScmContext.map_status_to_text(status);
			else
			{
                Throwable e = getCause();
                if (e instanceof PKCS11Exception)
                {
                    PKCS11Exception p11e = (PKCS11Exception)e;
                    long rv = p11e.getErrorCode();
                    // rv is autoboxed to Long to match the table's keys. A code missing from the
                    // table falls to the hex text below; for example, rv 0x1A yields the prefix
                    // followed by "0x1a", because Long.toHexString writes lowercase digits without
                    // leading zeros.
                    String p11text = p11_rv_map.get(rv);
                    if (p11text == null)
                        p11text = "Код помилки PKCS11 0x"+Long.toHexString(rv);
					s = p11text;
                }
            }
		}
		else
		{
            // Same lookup as above, but the PKCS#11 text is appended to the caller's text instead
            // of replacing it.
            Throwable e = getCause();
            if (e instanceof PKCS11Exception)
			{
                PKCS11Exception p11e = (PKCS11Exception)e;
                long rv = p11e.getErrorCode();
                String p11text = p11_rv_map.get(rv);
                if (p11text == null)
                    p11text = "Код помилки PKCS11 0x"+Long.toHexString(rv);
				// For example, the text "Signing failed." with a CKR_PIN_INCORRECT cause gives the
				// caller's text, then " Причина: ", then the table's entry for that code.
				s = message+" Причина: "+p11text;
            }
            else
                s = message;
        }
		return s;
	}
	
	/**
	 * Shared by every instance and filled once in the static block below, before any getMessage
	 * call can run. Hashtable synchronizes its own methods, and the table is only read after class
	 * initialization.
	 */
	private static Hashtable<Long, String> p11_rv_map = new Hashtable<Long, String>();
	/**
	 * Each key is a PKCS#11 return value and each value is the Ukrainian text shown to the user. A
	 * code put twice would keep only its last text.
	 */
	static
	{
		p11_rv_map.put(PKCS11Constants.CKR_CANCEL, "Виконання операції було скасовано.");
		p11_rv_map.put(PKCS11Constants.CKR_HOST_MEMORY, "Недостатньо пам'яті для виконання цієї операції.");
		p11_rv_map.put(PKCS11Constants.CKR_SLOT_ID_INVALID, "Невірний ідентфікатор слоту.");
		p11_rv_map.put(PKCS11Constants.CKR_GENERAL_ERROR, "Сталася неочікувана помилка під час виконання цієї операції.");
		p11_rv_map.put(PKCS11Constants.CKR_FUNCTION_FAILED, "Операція не може бути виконана.");
		p11_rv_map.put(PKCS11Constants.CKR_ARGUMENTS_BAD, "Неприпустимй параметр.");
		p11_rv_map.put(PKCS11Constants.CKR_CANT_LOCK, "Запитаний тип блокувань не доступний у поточній версії бібліотеки.");		// 0xA
		p11_rv_map.put(PKCS11Constants.CKR_ATTRIBUTE_READ_ONLY, "Спроба змінити атрибут, недоступный для модифікації.");
		p11_rv_map.put(PKCS11Constants.CKR_ATTRIBUTE_SENSITIVE, "Спроба отримати значення атрибуту, який недоступний або захищений.");
		p11_rv_map.put(PKCS11Constants.CKR_ATTRIBUTE_TYPE_INVALID, "Неприпустимий тип атрибуту.");
		p11_rv_map.put(PKCS11Constants.CKR_ATTRIBUTE_VALUE_INVALID, "Неприпустиме значення атрибуту.");
		p11_rv_map.put(PKCS11Constants.CKR_DATA_INVALID, "Неприпустимі відкриті дані.");
		p11_rv_map.put(PKCS11Constants.CKR_DATA_LEN_RANGE, "Неприпустима довжина відкритих даних.");
		p11_rv_map.put(PKCS11Constants.CKR_DEVICE_ERROR, "Виникла помилка під час роботи з носієм.");
		p11_rv_map.put(PKCS11Constants.CKR_DEVICE_MEMORY, "Недостатньо вільної пам'яті на носії.");
		p11_rv_map.put(PKCS11Constants.CKR_DEVICE_REMOVED, "Носій було відключено під час виконання цієї операції.");	// 0x32
		p11_rv_map.put(PKCS11Constants.CKR_ENCRYPTED_DATA_INVALID, "Невірні зашифровані дані.");
		p11_rv_map.put(PKCS11Constants.CKR_ENCRYPTED_DATA_LEN_RANGE, "Невірна довжина зашифрованихх даних.");
		p11_rv_map.put(PKCS11Constants.CKR_FUNCTION_CANCELED, "Виконання функції було скасовано.");						// 0x50
		p11_rv_map.put(PKCS11Constants.CKR_FUNCTION_NOT_SUPPORTED, "Функція не підтримується поточною версією бібліотеки PKCS11.");	// 0x54
		p11_rv_map.put(PKCS11Constants.CKR_KEY_HANDLE_INVALID, "Невірний дескриптор ключа.");	// 0x60
		p11_rv_map.put(PKCS11Constants.CKR_KEY_SIZE_RANGE, "Носій не підтримує вказану довжину ключа.");	// 0x62
		p11_rv_map.put(PKCS11Constants.CKR_KEY_TYPE_INCONSISTENT, "Вказаний ключ не підтримується цим механізмом.");	// 0x63
		p11_rv_map.put(PKCS11Constants.CKR_KEY_NOT_NEEDED, "Ключ не потрібен.");	// 0x64
		p11_rv_map.put(PKCS11Constants.CKR_KEY_CHANGED, "Один із ключів був змінений и не може бути використаний у збереженій сессії.");	// 0x65
		p11_rv_map.put(PKCS11Constants.CKR_KEY_NEEDED, "Сбережена сессія не може бути відновлен так як необхіден один із ключів вихідної сессії.");	// 0x66
		p11_rv_map.put(PKCS11Constants.CKR_KEY_INDIGESTIBLE, "Ключ не може бути прогешовано.");	// 0x67
		p11_rv_map.put(PKCS11Constants.CKR_KEY_FUNCTION_NOT_PERMITTED, "Ключ не призначен для виконання цієї операції.");	// 0x68
		p11_rv_map.put(PKCS11Constants.CKR_KEY_UNEXTRACTABLE, "Ключ не призначен для отримання із носія.");	// 0x6A
		p11_rv_map.put(PKCS11Constants.CKR_MECHANISM_INVALID, "Неприпустимий механізм."); // 0x70
		p11_rv_map.put(PKCS11Constants.CKR_MECHANISM_PARAM_INVALID, "Неприпустимий параметр механізму.");	// 0x71
		p11_rv_map.put(PKCS11Constants.CKR_OBJECT_HANDLE_INVALID, "Неприпустимий дескріптор об'єкта.");	// 0x82
		p11_rv_map.put(PKCS11Constants.CKR_OPERATION_ACTIVE, "Операція вже виконується."); // 0x90
		p11_rv_map.put(PKCS11Constants.CKR_OPERATION_NOT_INITIALIZED, "Операцію не ініціалізовано.");	// 0x91
		p11_rv_map.put(PKCS11Constants.CKR_PIN_INCORRECT, "Невірний ПІН-код."); // 0xA0
		p11_rv_map.put(PKCS11Constants.CKR_PIN_INVALID, "Неприпустимі символи у ПІН-коді.");	// 0xA1
		p11_rv_map.put(PKCS11Constants.CKR_PIN_LEN_RANGE, "Неприпустима довжина ПІН-кода.");	// 0xA2
		p11_rv_map.put(PKCS11Constants.CKR_PIN_EXPIRED, "Вийшов термін дії ПІН-кода.");	// 0xA3
		p11_rv_map.put(PKCS11Constants.CKR_PIN_LOCKED, "ПІН-код був заблокований.");	// 0xA4
		p11_rv_map.put(PKCS11Constants.CKR_SESSION_CLOSED, "Сесію было закрито під час виконання цієї операції.");	// 0xB0
		p11_rv_map.put(PKCS11Constants.CKR_SESSION_COUNT, "Помилка відкриття сесії. Можливо було відкрито занадто багато сесій.");	// 0xB1
		p11_rv_map.put(PKCS11Constants.CKR_SESSION_HANDLE_INVALID, "Невірний дескриптор сесії. Можливо носій було відключено.");	// 0xB3
		p11_rv_map.put(PKCS11Constants.CKR_SESSION_PARALLEL_NOT_SUPPORTED, "Паралельні сесії не підтримуються.");	// 0xB4
		p11_rv_map.put(PKCS11Constants.CKR_SESSION_READ_ONLY, "Неможливо виконати цю операцію тому що сесія відкрита тільки для читання."); // 0xB5
		p11_rv_map.put(PKCS11Constants.CKR_SESSION_EXISTS, "Сесія вже існує.");	// 0xB6
		p11_rv_map.put(PKCS11Constants.CKR_SESSION_READ_ONLY_EXISTS, "Сесія тільки для читання вже відкрита.");	// 0xB7
		p11_rv_map.put(PKCS11Constants.CKR_SIGNATURE_INVALID, "Недійсний цифровий підпис."); // 0xC0
		p11_rv_map.put(PKCS11Constants.CKR_SIGNATURE_LEN_RANGE, "Неприпустима довжина цифрового підпису."); // 0xC1
		p11_rv_map.put(PKCS11Constants.CKR_TEMPLATE_INCOMPLETE, "Неповний шаблон."); // 0xD0
		p11_rv_map.put(PKCS11Constants.CKR_TEMPLATE_INCONSISTENT, "Несумісні атрибути у шаблоні."); // 0xD1
		p11_rv_map.put(PKCS11Constants.CKR_TOKEN_NOT_PRESENT, "Носій не підключен."); // 0xE0
		p11_rv_map.put(PKCS11Constants.CKR_TOKEN_NOT_RECOGNIZED, "Носій не роспізнано.");    // 0xE1
		p11_rv_map.put(PKCS11Constants.CKR_TOKEN_WRITE_PROTECTED, "Носитій захищено від модифікації."); // 0xE2
		p11_rv_map.put(PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN, "Користувач вже автентифікован.");
        
		// vendor-defined return codes
		p11_rv_map.put(0x80784501L, "Помилка у форматі отриманого повідомлення: пакет пошкоджено або невірно закодований.");
		// Vendor codes use long literals with an L suffix so they box to Long. As ints they would
		// box to Integer, and a lookup with a long rv would never find them.
		p11_rv_map.put(0x80784502L, "Помилка мережової взаємодії: підключення було розірвано, сервер не знайдено по вказаній адресі.");
		p11_rv_map.put(0x80784503L, "Помилка раскодування рядка за адресою сервера при підключенні.");
		p11_rv_map.put(0x80784504L, "Помилка у отриманій відповіді: відповідь має вірний формат але невірні дані.");
	}
}
