/*
 * Wraps one open PKCS#11 token session and stores two kinds of objects on it: a key container kept
 * as a CKO_DATA token object found by label and application, and X.509 certificates kept as
 * CKO_CERTIFICATE objects found by key id, issuer and serial number. Every operation goes through
 * the shared p11 wrapper and session_handle, both received from the provider at construction. The
 * isLoggedIn and sessionClosed flags cache the session state: after close, the read, write and
 * delete methods throw, while close and logout return quietly. Login is expected to come before
 * any access to private objects. Each write first searches for an existing object, then either
 * updates it in place or destroys and recreates it.
 */
package ua.lorrivel.scm;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/**
 * Only the provider's package can create sessions, since the constructor is package-private;
 * callers get them already open.
 */
public class ScmPKCS11Session implements ScmSession {

	// PKCS#11 pointer
	public PKCS11 get_p11() {
		return p11;
	}

	public ScmPKCS11Provider get_provider() {
		return provider;
	}

	public long get_session_handle() {
		return session_handle;
	}

	/**
	 * Handle of the token session used in every p11 call; close sets it to 0.
	 */
	protected long 				session_handle;
	protected PKCS11 			p11;				// PKCS#11 pointer
	protected ScmPKCS11Provider 	provider; 			// SCM provider reference
	
	/**
	 * Slot the session was opened on; it is final and stays set after close, unlike the handle.
	 */
	protected final ScmSlotId slotId;

	/**
	 * Takes p11 from the provider, so the session and provider share one wrapper instance; the
	 * session starts open and not logged in.
	 */
	ScmPKCS11Session(ScmPKCS11Provider provider, long session_handle, ScmSlotId slotId) {
		this.p11            		  = provider.get_p11();
		this.session_handle = session_handle;
		this.provider 				  = provider;
		this.slotId          = slotId;
		
		this.isLoggedIn  = false;
		this.sessionClosed  = false;
	}
	
	public ScmSlotId getSlotId() {
		return slotId;
	}

	@Override
	public ScmMediaType get_media_type() {
		return provider.get_media_type();
	}

	@Override
	public void close() throws ScmException {
		if (sessionClosed) {
			return;
		}
		
		try {
			p11.C_CloseSession(session_handle);
			session_handle = 0;
			sessionClosed = true;
			isLoggedIn = false;
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка закриття сеансу роботи з носієм.", e);
		}
	}

	/**
	 * Local view of the login state, changed only by login, logout and close; it is never re-read
	 * from the token.
	 */
	private boolean isLoggedIn;
	private boolean sessionClosed;

	/**
	 * Login to the media by user PIN code
	 * 
	 * @param pin
	 * @exception ScmException
	 */
	@Override
	public void login(String pin) throws ScmException {
		login(pin.toCharArray());
	}

	@Override
	public void login(char[] pin) throws ScmException {
		if (sessionClosed) {
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		}

		if (isLoggedIn) {
			return;
		}
		
		try {
			char[] pinChars = pin;
			// For MEDIA_AUTHOR the PIN is re-encoded so that each char holds exactly one CP1251
			// byte value in 0..255. For example, a Cyrillic letter becomes one char below 256
			// instead of its Unicode value above 0x400; the other media types receive the PIN
			// chars unchanged.
			if (get_media_type() == ScmMediaType.MEDIA_AUTHOR) {
				// перетворюємо у кодовій сторінці 1251
				try {
					String pinStr = new String(pin);
					byte[] pinBytes = pinStr.getBytes("CP1251");
					pinChars = new char[pinBytes.length];
					for (int i = 0; i < pinBytes.length; i++) {
						pinChars[i] = (char) (pinBytes[i] & 0x00FF);
					}
				} catch (UnsupportedEncodingException e) {
					throw new ScmPinCheckException("Помилка перекодування рядка з ПІН в CP1251: " + e.getMessage(), e);
				}
			}
			
			p11.C_Login(session_handle, PKCS11Constants.CKU_USER, pinChars);
			isLoggedIn = true;
		} catch (PKCS11Exception e) {
			// Error codes are compared with constants from the iaik wrapper class, while the calls
			// themselves go through the sun wrapper.
			if (e.getErrorCode() == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_USER_ANOTHER_ALREADY_LOGGED_IN) {
				// another user is logged in: log out and retry with the original PIN
				try {
					p11.C_Logout(session_handle);
					p11.C_Login(session_handle, PKCS11Constants.CKU_USER, pin);
					isLoggedIn = true;
				} catch (PKCS11Exception ee) {
					throw new ScmPinCheckException("Помилка перевірки ПІН-коду.", ee);
				}
			} else if (e.getErrorCode() == iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN) {
				isLoggedIn = true;
				return;
			}
			else {
				throw new ScmPinCheckException("Помилка перевірки ПІН-коду.", e);
			}
		}
	}

	@Override
	public void logout() throws ScmException {
		if (sessionClosed) {
			return;
		}

		try {
			if (isLoggedIn) {
				p11.C_Logout(session_handle);
				isLoggedIn = false;
			}
		} catch (PKCS11Exception e) {
			if (e.getErrorCode() != iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
				throw new ScmException("Помилка скасування авторизації користувача на носії.", e);
			}
		}
	}

	@Override
	public void change_pin(char[] oldPin, char[] newPin) throws ScmException {
		throw new ScmException("Зміна ПІН-коду не підтримується цим провайдером.");
	}

	@Override
	public void change_pin(String old_pin, String new_pin) throws ScmException {
		throw new ScmException("Зміна ПІН-коду не підтримується цим провайдером.");
	}

	/**
	 * Default container identity, shared by read_container, delete_container and the two-argument
	 * write_container.
	 */
	protected long get_container_object() throws PKCS11Exception {
		return get_container_object("key_container", "ccx509");
	}

	/**
	 * Builds a search template from class CKO_DATA, token object and label. When application is
	 * null, CKA_APPLICATION is left out, so objects with any application match. Returns the first
	 * handle found, or -1 when there is none. C_FindObjectsFinal ends the find operation so the
	 * session can start another search.
	 */
	protected long get_container_object(String label, String application) throws PKCS11Exception {
		ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
		temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_DATA)); 		// Клас об’єкта
		temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true)); 							// Токеновий об’єкт
		temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label.toCharArray())); 				// Мітка об’єкта
		
		if (application != null) {
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_APPLICATION, application.toCharArray()));
		}

		CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
		p11.C_FindObjectsInit(session_handle, attrs);
		// At most 100 handles are fetched; only the first is used.
		long[] objects = p11.C_FindObjects(session_handle, 100); // отримуємо масив дескрипторів об'єктів
		p11.C_FindObjectsFinal(session_handle);

		if (objects.length == 0) {
			return -1;
		}

		return objects[0];
	}

	/**
	 * Gets the size by reading the whole CKA_VALUE and taking its length; for example, a 3000-byte
	 * container returns 3000.
	 */
	public long get_container_size() throws ScmException {
		if (sessionClosed) {
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		}

		try {
			long object = get_container_object();
			if (object == -1) {
				// The FileNotFoundException only routes control to the second catch below, which
				// rethrows it as ScmException with the same text.
				throw new FileNotFoundException("Ключовий контейнер відсутній на носії.");
			}
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE));
			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			p11.C_GetAttributeValue(session_handle, object, attrs);
			return attrs[0].getByteArray().length;
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка завантаження ключового контейнера.", e);
		} catch (FileNotFoundException e) {
			throw new ScmException("Ключовий контейнер відсутній на носії.", e);
		}
	}

	@Override
	public byte[] read_container() throws ScmException {
		if (sessionClosed) {
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		}

		try {
			long object = get_container_object();
			if (object == -1) {
				throw new FileNotFoundException("Ключовий контейнер відсутній на носії.");
			}
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE));
			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			p11.C_GetAttributeValue(session_handle, object, attrs);

			return attrs[0].getByteArray();
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка завантаження ключового контейнера.", e);
		} catch (FileNotFoundException e) {
			throw new ScmException("Ключовий контейнер відсутній на носії.", e);
		}
	}

	@Override
	public byte[] read_container(String label, String application) throws ScmException {
		if (sessionClosed) {
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		}

		try {
			long object = get_container_object(label, application);
			if (object == -1) {
				throw new FileNotFoundException("Ключовий контейнер відсутній на носії.");
			}
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE));
			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			p11.C_GetAttributeValue(session_handle, object, attrs);

			return attrs[0].getByteArray();
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка завантаження ключового контейнера.", e);
		} catch (FileNotFoundException e) {
			throw new ScmException("Ключовий контейнер відсутній на носії.", e);
		}
	}

	@Override
	public byte[] read_container_part(int offset, int size) throws ScmException {
		if (sessionClosed) {
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		}

		byte[] data = read_container();
		if (size + offset > data.length) {
			throw new ScmException(
					"Запитувані дані виходять за розміри контейнера: " + offset + " + " + size + " > " + data.length);
		}

		byte[] part = new byte[size];
		System.arraycopy(data, offset, part, 0, size);
		return part;
	}

	@Override
	public void write_container(boolean private_space, byte[] data) throws ScmException {
		if (sessionClosed) {
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		}

		write_container(private_space, "key_container", "ccx509", data);
	}

	@Override
	public void write_container(boolean private_space, String label, String application, byte[] data) throws ScmException {
		if (sessionClosed) {
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		}

		try {
			// When no matching object exists, control falls straight through to creation.
			long object_handle = get_container_object(label, application);
			if (object_handle != -1) {
				ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
				// CKA_PRIVATE of the found object is read first to decide whether an in-place
				// update is allowed.
				temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE));

				CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
				p11.C_GetAttributeValue(session_handle, object_handle, attrs);

				// The value is rewritten in place only when the existing object's CKA_PRIVATE
				// already equals private_space and the token lets CKA_VALUE change. Otherwise the
				// object is destroyed and created again with the requested flag, as
				// write_certificate does. If that creation fails, the old container is already gone.
				if (attrs[0].getBoolean() == private_space) {
					temp.clear();
					temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, data));

					attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
					try {
						p11.C_SetAttributeValue(session_handle, object_handle, attrs);
						return;
					} catch (PKCS11Exception e) {
						// e.g. CKR_ATTRIBUTE_READ_ONLY: the value of a data object is fixed on this token
					}
				}

				p11.C_DestroyObject(session_handle, object_handle);
			}

			// The new object carries the same class, token flag, label and application as the
			// search template, so get_container_object finds it on the next call.
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_DATA)); 		// Клас об’єкта
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true)); 							// Токеновий об’єкт
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL, label)); 							// Мітка  об'єкта
			
			if (application != null) {
				temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_APPLICATION, application));
			}
		
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, data)); 							// byte[] даних
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE, private_space)); 				// Особистий об’єкт

			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			p11.C_CreateObject(session_handle, attrs);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка збереження ключового контейнеру на носій.", e);
		}
	}

	/**
	 * Delete the default container
	 * 
	 * @exception 	ScmException
	 */
	@Override
	public void delete_container() throws ScmException {
		if (sessionClosed) {
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		}

		try {
			long object_handle = get_container_object();
			if (object_handle == -1) {
				return;
			}

			p11.C_DestroyObject(session_handle, object_handle);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка видалення ключового контейнера з носія.", e);
		}
	}

	@Override
	public void delete_container(String label, String application) throws ScmException {
		if (sessionClosed) {
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		}

		try {
			long object_handle = get_container_object(label, application);
			if (object_handle == -1) {
				return;
			}

			p11.C_DestroyObject(session_handle, object_handle);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка видалення ключового контейнера з носія.", e);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}

	// методи для роботи з сертифікатами
	protected long[] get_certificate(byte[] skid, byte[] issuer, byte[] serial) throws PKCS11Exception {
		ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
		temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE));
		if (skid != null) {
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, skid));
		}
		if (issuer != null) {
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_ISSUER, issuer));
		}
		if (serial != null) {
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_SERIAL_NUMBER, serial));
		}

		CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
		p11.C_FindObjectsInit(session_handle, attrs);

		long[] objects = p11.C_FindObjects(session_handle, 100);
		p11.C_FindObjectsFinal(session_handle);

		return objects;
	}

	@Override
	public Vector<byte[]> read_certificate_list() throws ScmException {
		if (sessionClosed) {
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		}

		try {
			Vector<byte[]> list = new Vector<byte[]>();

			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE));

			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			p11.C_FindObjectsInit(session_handle, attrs);

			long[] objects = p11.C_FindObjects(session_handle, 100);
			p11.C_FindObjectsFinal(session_handle);

			attrs = new CK_ATTRIBUTE[1];
			attrs[0] = new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE);

			for (int i = 0; i < objects.length; i++) {
				p11.C_GetAttributeValue(session_handle, objects[i], attrs);
				list.add(attrs[0].getByteArray());
			}

			return list;
		} catch (PKCS11Exception e) {
			throw new ScmException(e);
		}
	}

	@Override
	public byte[] read_certificate(byte[] skid, byte[] issuer, byte[] serial) throws ScmException {
		if (sessionClosed) {
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		}

		try {
			long[] objects = get_certificate(skid, issuer, serial);
			if (objects.length == 0) {
				return null;
			}

			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE));
			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			p11.C_GetAttributeValue(session_handle, objects[0], attrs);

			return attrs[0].getByteArray();
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка пошуку сертифікату.", e);
		}
	}

	@Override
	public void write_certificate(byte[] cert_bytes, byte[] skid, byte[] subject, byte[] issuer, byte[] serial)
			throws ScmException {
		if (sessionClosed) {
			throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		}

		try {
			long[] objects = get_certificate(skid, issuer, serial);
			if (objects.length > 0) {
				try {
					ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
					temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, cert_bytes));
					CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
					p11.C_SetAttributeValue(session_handle, objects[0], attrs);

					return;
				} catch (PKCS11Exception e) {
					// if the existing object can't be updated, delete it and create a new one
					p11.C_DestroyObject(session_handle, objects[0]);
				}
			}

			// The new object is an X.509 token certificate. CKA_ID, CKA_ISSUER and
			// CKA_SERIAL_NUMBER are added only when given, so a certificate written without them
			// can later be found only by searches that also omit them.
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE));

			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509));
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_TOKEN, true));
			
			if (skid != null) {
				temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_ID, skid));
			}

			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE, cert_bytes));
			temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT, subject));
			
			if (issuer != null) {
				temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_ISSUER, issuer));
			}

			if (serial != null) {
				temp.add(new CK_ATTRIBUTE(PKCS11Constants.CKA_SERIAL_NUMBER, serial));
			}

			CK_ATTRIBUTE[] attrs = temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			p11.C_CreateObject(session_handle, attrs);

		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка збереження сертифікату на носії.", e);
		}
	}



}
