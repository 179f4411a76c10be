/*
 * Carries an error from the smart-card layer with an optional text, a numeric status and a PKCS#11
 * error code, and builds the user-facing text only when getMessage is called. Each constructor
 * fills just the fields its arguments supply and leaves the rest at null or 0. getMessage uses an
 * explicit message first, then a status text from ScmContext, then a text looked up by the cause's
 * PKCS#11 code in a static table of Ukrainian strings. When a message and a PKCS#11 cause are both
 * present, the two are joined.
 */
package ua.lorrivel.scm;

import java.util.Hashtable;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class ScmException extends Exception {

	private static final long serialVersionUID = -1606525132298668982L;

	public ScmException() {
		this.message = null;
		status = 0;
		error_code = 0;
	}

	public ScmException(String message) {
		this.message = message;
		status = 0;
		error_code = 0;
	}

	public ScmException(int status) {
		this.message = null;
		this.status = status;
		error_code = 0;
	}

	/**
	 * Only a PKCS11Exception cause supplies a code here, so getErrorCode reports that code; any
	 * other cause, or null, gives 0.
	 */
	public ScmException(Throwable e) {
		super(e);
		this.message = null;
		status = 0;
		if (e != null && e instanceof PKCS11Exception) {
			PKCS11Exception p11e = (PKCS11Exception) e;
			error_code = p11e.getErrorCode();
		} else
			error_code = 0;
	}

	public ScmException(String message, Throwable e) {
		super(e);
		this.message = message;
		status = 0;
		error_code = 0;
	}

	/**
	 * The code is stored as given and not read from the cause, so getErrorCode and the code shown
	 * by getMessage, which always comes from the cause, can differ.
	 */
	public ScmException(long error_code, String message, Throwable e) {
		super(e);
		this.message = message;
		status = 0;
		this.error_code = error_code;
	}

	public long getErrorCode() {
		return error_code;
	}

	public int get_status() {
		return status;
	}

	@Override
	public String getMessage() {
		if (message == null) {
			String s = null;
			// A nonzero status takes priority over any cause; with status 0 the text comes from a
			// PKCS#11 cause, if there is one.
			if (status != 0) {
				s = ScmContext.map_status_to_text(status);
			} else {
				Throwable e = getCause();
				if (e instanceof PKCS11Exception) {
					PKCS11Exception p11e = (PKCS11Exception) e;
					// The long code is narrowed to int because the table keys are boxed as
					// Integer, and a Long key would never match. Example: code 4 has no entry, so
					// the text becomes the prefix followed by "4", ending in "0x4".
					int rv = (int) p11e.getErrorCode();
					String p11text = p11_rv_map.get(rv);
					if (p11text == null) {
						p11text = "Код помилки PKCS11 0x";
						p11text = p11text + Integer.toHexString(rv);
					}
					s = p11text;
				}
			}

			// Null when there is no message, the status is 0 and the cause is not a
			// PKCS11Exception.
			return s;
		} else {
			Throwable e = getCause();
			if (e instanceof PKCS11Exception) {
				PKCS11Exception p11e = (PKCS11Exception) e;
				int rv = (int) p11e.getErrorCode();
				String p11text = p11_rv_map.get(rv);
				if (p11text == null) {
					p11text = "Код помилки PKCS11 0x";
					p11text = p11text + Integer.toHexString(rv);
				}
				// The caller's message comes first and the PKCS#11 text follows after a "Reason:"
				// separator in Ukrainian, so both the context and the token's error appear in one
				// line.
				String s = message + " Причина: " + p11text;
				return s;
			}
			return message;
		}


	}


	/**
	 * Null means getMessage derives the text from the status or the cause instead.
	 */
	protected String message;
	/**
	 * 0 means no status; any other value is turned into text by ScmContext.map_status_to_text.
	 */
	protected int status;
	/**
	 * Set only by the Throwable constructor from a PKCS#11 cause or by the explicit-code
	 * constructor; 0 otherwise.
	 */
	private final long error_code;

	// PKCS#11 return values (CKR_*) mapped to user-facing texts
	private static Hashtable<Integer, String> p11_rv_map = new Hashtable<Integer, String>();

	static {
		// Filled once when the class loads and only read afterwards; any code with no entry falls
		// back to the hexadecimal text in getMessage.
		p11_rv_map.put(1,
				"Виконання операції було скасовано.");
		p11_rv_map.put(2,
				"Недостатньо пам'яті для виконання цієї операції.");
		p11_rv_map.put(3,
				"Невірний ідентфікатор слоту.");
		p11_rv_map.put(5,
				"Сталася неочікувана помилка під час виконання цієї операції.");
		p11_rv_map.put(6,
				"Операція не може бути виконана.");
		p11_rv_map.put(7,
				"Неприпустимй параметр.");
		p11_rv_map.put(10,
				"Запитаний тип блокувань не доступний у поточній версії бібліотеки.");
		p11_rv_map.put(16,
				"Спроба змінити атрибут, недоступный для модифікації.");
		p11_rv_map.put(17,
				"Спроба отримати значення атрибуту, який недоступний або захищений.");
		p11_rv_map.put(18,
				"Неприпустимий тип атрибуту.");
		p11_rv_map.put(19,
				"Неприпустиме значення атрибуту.");
		p11_rv_map.put(32,
				"Неприпустимі відкриті дані.");
		p11_rv_map.put(33,
				"Неприпустима довжина відкритих даних.");
		p11_rv_map.put(48,
				"Трапилась помилка під час роботи з носієм.");
		p11_rv_map.put(49,
				"Недостатньо вільної пам'яті на носії.");
		p11_rv_map.put(50,
				"Носій було відключено під час виконання цієї операції.");
		p11_rv_map.put(64,
				"Невірні зашифровані дані.");
		p11_rv_map.put(65,
				"Невірна довжина зашифрованихх даних.");
		p11_rv_map.put(80,
				"Виконання функції було скасовано.");
		p11_rv_map.put(84,
				"Функція не підтримується поточною версією бібліотеки PKCS11.");
		p11_rv_map.put(96,
				"Невірний дескриптор ключа.");
		p11_rv_map.put(98,
				"Носій не підтримує вказану довжину ключа.");
		p11_rv_map.put(99,
				"Вказаний ключ не підтримується цим механізмом.");
		p11_rv_map.put(100,
				"Непотрібний ключ.");
		p11_rv_map.put(101,
				"Один із ключів був змінений и не може бути використаний у збереженій сессії.");
		p11_rv_map.put(102,
				"Сбережена сессія не може бути відновлен так як необхіден один із ключів вихідної сессії.");
		p11_rv_map.put(103,
				"Ключ не може бути прогешовано.");
		p11_rv_map.put(104,
				"Ключ не призначен для виконання цієї операції.");
		p11_rv_map.put(106,
				"Ключ не призначен для отримання із носія.");
		p11_rv_map.put(112,
				"Неприпустимий механізм.");
		p11_rv_map.put(113,
				"Неприпустимий параметр механізму.");
		p11_rv_map.put(130,
				"Неприпустимий дескріптор об'єкта.");
		p11_rv_map.put(144,
				"Операція вже виконується.");
		p11_rv_map.put(145,
				"Операцію не ініціалізовано.");
		p11_rv_map.put(160,
				"Невірний ПІН-код.");
		p11_rv_map.put(161,
				"Неприпустимі символи у ПІН-коді.");
		p11_rv_map.put(162,
				"Неприпустима довжина ПІН-кода.");
		p11_rv_map.put(163,
				"Вийшов термін дії ПІН-кода.");
		p11_rv_map.put(164,
				"ПІН-код був заблокований.");
		p11_rv_map.put(176,
				"Сесію было закрито під час виконання цієї операції.");
		p11_rv_map.put(177,
				"Помилка відкриття сесії. Можливо було відкрито занадто багато сесій.");
		p11_rv_map.put(179,
				"Невірний дескриптор сесії. Можливо носій було відключено.");
		p11_rv_map.put(180,
				"Паралельні сесії не підтримуються.");
		p11_rv_map.put(181,
				"Неможливо виконати цю операцію тому що сесія відкрита тільки для читання.");
		p11_rv_map.put(182,
				"Сесія вже існує.");
		p11_rv_map.put(183,
				"Сесія тільки для читання вже відкрита.");
		p11_rv_map.put(192,
				"Недійсний цифровий підпис.");
		p11_rv_map.put(193,
				"Неприпустима довжина цифрового підпису.");
		p11_rv_map.put(208,
				"Неповний шаблон.");
		p11_rv_map.put(209,
				"Несумісні атрибуты у шаблоні.");
		p11_rv_map.put(224,
				"Носій не підключен.");
		p11_rv_map.put(225,
				"Носій не роспізнано.");
		p11_rv_map.put(226,
				"Носитій захищено від модифікації.");
		p11_rv_map.put(256,
				"Користувач вже автентифікован.");
	}

}
