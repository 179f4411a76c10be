/*
 * Wraps one PKCS#11 session handle on a token and offers login, logout, PIN change, and reading,
 * writing and deleting of two kinds of token objects: data objects found by label and application
 * (the key container), and certificate objects found by ID, issuer and serial. Each operation
 * builds a CK_ATTRIBUTE template through ScmHelper and then runs a find (init, fetch up to 100
 * handles, final) or a get, set, create or destroy call on the shared PKCS11 wrapper.
 * PKCS11Exception is turned into ScmException or ScmPinCheckException. Two flags carry state
 * between calls: close clears the handle and the login flag, and most operations throw once the
 * session is closed.
 */
package ua.lorrivel.scm;

import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_APPLICATION;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_CERTIFICATE_TYPE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_CLASS;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_ID;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_ISSUER;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_LABEL;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_PRIVATE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_SERIAL_NUMBER;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_SUBJECT;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_TOKEN;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKA_VALUE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKC_X_509;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_CERTIFICATE;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKO_DATA;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_PIN_INCORRECT;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_PIN_INVALID;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_USER_ALREADY_LOGGED_IN;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_USER_ANOTHER_ALREADY_LOGGED_IN;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKR_USER_NOT_LOGGED_IN;
import static iaik.pkcs.pkcs11.wrapper.PKCS11Constants.CKU_USER;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Instances are built package-privately around a handle the provider has already opened; this
 * class never opens a session, it only closes one.
 */
public class ScmPKCS11Session implements ScmSession {
	/**
	 * Passed to every PKCS11 call; close resets it to 0, but only after C_CloseSession succeeds.
	 */
	protected long session_handle;
	/**
	 * Taken from the provider in the constructor, so every call goes through the provider's
	 * wrapper instance.
	 */
	protected PKCS11 p11;
	protected ScmPKCS11Provider provider;
	protected final ScmSlotId slotId;
	
	/**
	 * Local view of the login state, updated by login, logout and close; it is not read back from
	 * the token, so repeated login calls skip C_Login entirely.
	 */
	private boolean isLoggedIn;
	/**
	 * Once set it is never cleared: close and logout then return quietly, and most other
	 * operations throw.
	 */
	private boolean sessionClosed;
	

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
	 * Both flags start false, so the first login call always reaches C_Login.
	 */
	ScmPKCS11Session(ScmPKCS11Provider provider, long session_handle, ScmSlotId slotId) {
		this.p11 = provider.get_p11();
		this.session_handle = session_handle;
		this.provider = provider;
		this.slotId = slotId;
		
		this.isLoggedIn = false;
		this.sessionClosed = false;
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
		// A second close does nothing, so the zeroed handle is never passed to C_CloseSession.
		if (sessionClosed) return;
		
		try {
			p11.C_CloseSession(session_handle);
			// The fields change only after C_CloseSession succeeds; if it throws, the flags stay
			// as they were and a later close tries again.
			session_handle = 0L;
			sessionClosed = true;
			isLoggedIn = false;
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка закриття сеансу роботи з носієм.", e);
		}
	}

	
	@Override
	public void login(String pin) throws ScmException {
		login(pin.toCharArray());
	}

	@Override
	public void login(char[] pin) throws ScmException {
		if (sessionClosed) throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		// An already logged-in session returns at once, even if a different PIN is passed.
		if (isLoggedIn) return;
		
		try {
			char[] pinChars = pin;
			boolean useUTF8 = true;
			// On Windows with MEDIA_AUTHOR media the PIN is encoded to CP1251 bytes and each byte
			// is widened to one char, with the UTF-8 flag turned off for C_Login.
			if (ScmPKCS11Provider.OSVersion.isWindows() && (get_media_type() == ScmMediaType.MEDIA_AUTHOR)) {
				useUTF8 = false;
				try {
					String pinStr = new String(pin);
					byte[] b = pinStr.getBytes("CP1251");
					pinChars = new char[b.length];
					for(int i=0; i<b.length; i++) {
						// The mask keeps each char in 0..255: byte 0xC0 becomes char 192, whereas
						// a plain cast would sign-extend it to 0xFFC0.
						pinChars[i] = (char) (b[i]&0xff);
					}
				} catch (UnsupportedEncodingException e) {
					throw new ScmPinCheckException("Помилка перекодування рядка з ПІН в CP1251: " + e.getMessage(), e);
				}
			}
			p11.C_Login(session_handle, CKU_USER, pinChars, useUTF8);
			isLoggedIn = true;
		} catch (PKCS11Exception e) {
			// If another user is already logged in, the code calls C_Logout and retries once with
			// the original PIN and UTF-8 on. A failure of that retry is reported as a PIN check
			// error.
			if (e.getErrorCode() == CKR_USER_ANOTHER_ALREADY_LOGGED_IN) {
				try {
					p11.C_Logout(session_handle);
					p11.C_Login(session_handle, CKU_USER, pin, true);
					isLoggedIn = true;
				} catch (PKCS11Exception ee) {
					throw new ScmPinCheckException("Помилка перевірки ПІН-коду.", ee);
				}
			} else if (e.getErrorCode() == CKR_USER_ALREADY_LOGGED_IN) {
				// The token already holds a login for this user, so the flag is brought into line
				// with it instead of reporting an error.
				isLoggedIn = true;
			} else throw new ScmPinCheckException("Помилка перевірки ПІН-коду.", e);			
		}
	}
	
	
	@Override
	public void logout() throws ScmException {
		// Nothing to do on a closed session, because close has already cleared the login flag.
		if (sessionClosed) return;
		
		try {
			if (isLoggedIn) {
				p11.C_Logout(session_handle);
				isLoggedIn = false;
			}
		} catch (PKCS11Exception e) {
			// CKR_USER_NOT_LOGGED_IN means the token had no login to cancel, so it is swallowed;
			// any other error code is reported.
			if (e.getErrorCode() != CKR_USER_NOT_LOGGED_IN) {
				throw new ScmException("Помилка скасування авторизації користувача на носії.", e);
			}
		}
	}

	
	@Override
	public void change_pin(char[] oldPin, char[] newPin) throws ScmException {
		try {
			// Both PINs go through with the UTF-8 flag on, whatever the OS or media type, unlike
			// the CP1251 path in login.
			p11.C_SetPIN(session_handle, oldPin, newPin, true);
		} catch (PKCS11Exception e) {
			long errorCode = e.getErrorCode();
			// Only a wrong or malformed PIN becomes ScmPinCheckException, so callers can tell a
			// PIN mistake from other token errors.
			if (errorCode == CKR_PIN_INCORRECT || errorCode == CKR_PIN_INVALID) {		
				throw new ScmPinCheckException("Помилка перевірки ПІН-коду.", e);
			} else throw new ScmException("Помилка при зміні ПІН-коду.", e);
		}
	}

	
	@Override
	public void change_pin(String old_pin, String new_pin) throws ScmException {
		change_pin(old_pin.toCharArray(), new_pin.toCharArray());
	}	
	

	/**
	 * The default container is label key_container with application ccx509, the same pair that the
	 * one-argument write_container uses.
	 */
	protected long get_container_object() throws PKCS11Exception {
		return get_container_object("key_container", "ccx509");
	}
	

	// Returns -1 when no matching container object is found
	protected long get_container_object(String label, String application) throws PKCS11Exception {
		ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
		
		temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_DATA));
		temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
		temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_LABEL, label.toCharArray()));
		
		// A null application leaves CKA_APPLICATION out of the template, so any token data object
		// with that label matches.
		if (null != application) {
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_APPLICATION, application.toCharArray()));
		}

		CK_ATTRIBUTE[] attrs = (CK_ATTRIBUTE[]) temp.toArray(new CK_ATTRIBUTE[temp.size()]);
		
	    // FindObjectsFinal must follow before another search can start on this session; up to 100
	    // handles are fetched and only the first is used, so with duplicate labels the token's
	    // order decides which object is returned.
	    p11.C_FindObjectsInit(session_handle, attrs, true);
	    long[] objects = p11.C_FindObjects(session_handle, 100);
	    p11.C_FindObjectsFinal(session_handle);
	    
	    if (objects.length == 0) return -1L;

		return objects[0];		
	}	
	

	public long get_container_size() throws ScmException {
		if (sessionClosed) throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try {
			// The size is found by fetching the whole CKA_VALUE and measuring its length, not by a
			// separate size query.
			long object = get_container_object();
			// FileNotFoundException serves only as an internal signal; the catch below turns it
			// into an ScmException with the same message.
			if (object == -1L) throw new FileNotFoundException("Ключовий контейнер відсутній на носії.");
			
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_VALUE));
			
			CK_ATTRIBUTE[] attrs = (CK_ATTRIBUTE[]) temp.toArray(new CK_ATTRIBUTE[temp.size()]);

			// The template holds CKA_VALUE with no value; the wrapper fills attrs[0], and
			// ScmHelper then reads the bytes out of it.
			p11.C_GetAttributeValue(session_handle, object, attrs, true);
			return ScmHelper.getAttrByteArray(attrs[0]).length;
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка завантаження ключового контейнера.", e);
		} catch (FileNotFoundException e) {
			throw new ScmException("Ключовий контейнер відсутній на носії.", e);
		}		
	}	
	

	@Override
	public byte[] read_container() throws ScmException {
		if (sessionClosed) throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try {
			long object = get_container_object();
			if (object == -1L) throw new FileNotFoundException("Ключовий контейнер відсутній на носії.");
			
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_VALUE));
			
			CK_ATTRIBUTE[] attrs = (CK_ATTRIBUTE[]) temp.toArray(new CK_ATTRIBUTE[temp.size()]);

			p11.C_GetAttributeValue(session_handle, object, attrs, true);
			return ScmHelper.getAttrByteArray(attrs[0]);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка завантаження ключового контейнера.", e);
		} catch (FileNotFoundException e) {
			throw new ScmException("Ключовий контейнер відсутній на носії.", e);
		}
	}	
	

	@Override
	public byte[] read_container(String label, String application) throws ScmException {
		if (sessionClosed) throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try {
			// Same steps as the default read, but with a caller-given label and application; a
			// null application matches any application.
			long object = get_container_object(label, application);
			if (object == -1L) throw new FileNotFoundException("Ключовий контейнер відсутній на носії.");
			
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_VALUE));
			
			CK_ATTRIBUTE[] attrs = (CK_ATTRIBUTE[]) temp.toArray(new CK_ATTRIBUTE[temp.size()]);

			p11.C_GetAttributeValue(session_handle, object, attrs, true);
			return ScmHelper.getAttrByteArray(attrs[0]);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка завантаження ключового контейнера.", e);
		} catch (FileNotFoundException e) {
			throw new ScmException("Ключовий контейнер відсутній на носії.", e);
		}
	}	

	
	@Override
	public byte[] read_container_part(int offset, int size) throws ScmException {
		if (sessionClosed) throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		// Each call reads the whole container and copies a slice; with a 100-byte container,
		// offset 90 and size 20 fail because 110 > 100, while offset 80 and size 20 return bytes
		// 80 to 99.
		byte[] data = (byte[]) read_container();
		if (size + offset > data.length) {
			throw new ScmException("Запитувані дані виходять за розміри контейнера: " + offset + " + " + size + " > " + data.length);
		}
		byte[] part = new byte[size];
		System.arraycopy(data, offset, part, 0, size);
		return part;
	}	
	

	@Override
	public void write_container(boolean private_space, byte[] data) throws ScmException {
		if (sessionClosed) throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		write_container(private_space, "key_container", "ccx509", data);
	}
	

	@Override
	public void write_container(boolean private_space, String label, String application, byte[] data) throws ScmException {
		if (sessionClosed) throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try {
			// An existing object is updated in place only if its CKA_PRIVATE matches
			// private_space; otherwise it is destroyed, and a new object with the requested
			// setting is created below.
			long object_handle = get_container_object(label, application);

			if (object_handle != -1L) {
				ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
				
				temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_PRIVATE));
				
				CK_ATTRIBUTE[] attrs = (CK_ATTRIBUTE[]) temp.toArray(new CK_ATTRIBUTE[temp.size()]);
				
				p11.C_GetAttributeValue(session_handle, object_handle, attrs, true);
				
				boolean isPrivate = ScmHelper.getAttrBoolean(attrs[0]);
				if (isPrivate == private_space) {
					temp.clear();
					
					temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_VALUE, data));

					attrs = (CK_ATTRIBUTE[]) temp.toArray(new CK_ATTRIBUTE[temp.size()]);
					
					p11.C_SetAttributeValue(session_handle, object_handle, attrs, true);
					// The early return keeps the create step below from adding a second object
					// with the same label.
					return;
				} else p11.C_DestroyObject(session_handle, object_handle);
			}

			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_DATA));
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_LABEL, label));
			if (null != application) {
				temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_APPLICATION, application));
			}
			
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_VALUE, data));
			// Under PKCS#11 a private object can be created only in a logged-in session, so login
			// must come first when private_space is true.
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_PRIVATE, private_space));

			CK_ATTRIBUTE[] attrs = (CK_ATTRIBUTE[]) temp.toArray(new CK_ATTRIBUTE[temp.size()]);

			p11.C_CreateObject(session_handle, attrs, true);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка збереження ключового контейнеру на носій.", e);
		}
	}
	

	@Override
	public void delete_container() throws ScmException {
		if (sessionClosed) throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try {
			long object_handle = get_container_object();
			// A missing container is not an error: the method returns quietly, so deleting twice
			// is harmless.
			if (object_handle == -1L) return;

			p11.C_DestroyObject(session_handle, object_handle);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка видалення ключового контейнера з носія.", e);
		}
	}
	

	@Override
	public void delete_container(String label, String application) throws ScmException {
		if (sessionClosed) throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try {
			long object_handle = get_container_object(label, application);
			if (object_handle == -1L) return;

			p11.C_DestroyObject(session_handle, object_handle);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка видалення ключового контейнера з носія.", e);
		}
	}
	

	/**
	 * Each null argument is left out of the template, so with all three null every certificate
	 * object matches; CKA_TOKEN is not in this template, so session objects can match as well.
	 */
	protected long[] get_certificate(byte[] skid, byte[] issuer, byte[] serial) throws PKCS11Exception {

		ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
		
		temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE));
		
		if (skid != null) {
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_ID, skid));
		}
		if (issuer != null) {
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_ISSUER, issuer));
		}
		if (serial != null) {
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_SERIAL_NUMBER, serial));
		}
		
		CK_ATTRIBUTE[] attrs = (CK_ATTRIBUTE[]) temp.toArray(new CK_ATTRIBUTE[temp.size()]);
		
	    p11.C_FindObjectsInit(session_handle, attrs, true);
	    // Returns up to 100 handles, possibly none; read_certificate and write_certificate use
	    // only the first.
	    long[] objects = p11.C_FindObjects(session_handle, 100);
	    p11.C_FindObjectsFinal(session_handle);
	    
	    return objects;	
	}
	
	@Override
	public Vector<byte[]> read_certificate_list() throws ScmException {
		if (sessionClosed) throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
	    Vector<byte[]> list;
	    long[] objects;
	    CK_ATTRIBUTE[] attrs;
		
	    
		try {
			list = new Vector<byte[]>();
		
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE));
			
			attrs = (CK_ATTRIBUTE[]) temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			
		    // Only the first 100 certificate objects found are listed.
		    p11.C_FindObjectsInit(session_handle, attrs, true);
		    objects = p11.C_FindObjects(session_handle, 100);
		    p11.C_FindObjectsFinal(session_handle);
		    
		    // One single-attribute template is reused for every object, and each value read is
		    // added to the list in the order the handles came back.
		    attrs = new CK_ATTRIBUTE[1];
		    attrs[0] = ScmHelper.getCK_ATTRIBUTE(CKA_VALUE);
		    
		    for(int i=0; i<objects.length; i++) {
		    	p11.C_GetAttributeValue(session_handle, objects[i], attrs, true);
		    	list.add(ScmHelper.getAttrByteArray(attrs[0]));
		    }
		    
		    return list;
		    
		} catch (PKCS11Exception e) {
			// Wrapped without a message, unlike the other methods.
			throw new ScmException(e);
		}			
	}	
	

	@Override
	public byte[] read_certificate(byte[] skid, byte[] issuer, byte[] serial) throws ScmException {
		if (sessionClosed) throw new ScmException("Сеанс роботи з носієм вже було завершено.");
		
		try {
			long[] objects = get_certificate(skid, issuer, serial);
			// No match returns null rather than throwing, unlike read_container.
			if (objects.length == 0) return null;

			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
			
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_VALUE));
			
			CK_ATTRIBUTE[] attrs = (CK_ATTRIBUTE[]) temp.toArray(new CK_ATTRIBUTE[temp.size()]);

			
			p11.C_GetAttributeValue(session_handle, objects[0], attrs, true);
			return ScmHelper.getAttrByteArray(attrs[0]);
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка пошуку сертифікату.", e);
		}
	}	
	

	@Override
	public void write_certificate(byte[] cert_bytes, byte[] skid, byte[] subject, byte[] issuer, byte[] serial) throws ScmException {
		if (sessionClosed) throw new ScmException("Сеанс роботи з носієм вже було завершено.");

		try {
			// The search uses skid, issuer and serial but not subject; when a match exists, its
			// value is overwritten and the method returns.
			long[] objects = get_certificate(skid, issuer, serial);
			if (objects.length > 0) {
				try{
					ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
					
					temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_VALUE, cert_bytes));
					
					CK_ATTRIBUTE[] attrs = (CK_ATTRIBUTE[]) temp.toArray(new CK_ATTRIBUTE[temp.size()]);
					
					p11.C_SetAttributeValue(session_handle, objects[0], attrs, true);
					return;
				} catch (PKCS11Exception e) {
					// If overwriting fails, the old object is destroyed and a new one is created
					// below; an error from the destroy itself surfaces through the outer catch as
					// a save failure.
					p11.C_DestroyObject(session_handle, objects[0]);
				}
			}
		
			ArrayList<CK_ATTRIBUTE> temp = new ArrayList<CK_ATTRIBUTE>();
		
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE));
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_CERTIFICATE_TYPE, CKC_X_509));
			// CKA_TOKEN true makes the certificate persist on the token after the session closes.
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_TOKEN, true));
			
			if (null != skid) {
				temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_ID, skid));
			}
			
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_VALUE, cert_bytes));
			// CKA_SUBJECT is added unconditionally, while ID, issuer and serial are added only
			// when they are non-null.
			temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_SUBJECT, subject));

			if (null != issuer) {
				temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_ISSUER, issuer));
			}
			if (null != serial) {
				temp.add(ScmHelper.getCK_ATTRIBUTE(CKA_SERIAL_NUMBER, serial));
			}			

			CK_ATTRIBUTE[] attrs = (CK_ATTRIBUTE[]) temp.toArray(new CK_ATTRIBUTE[temp.size()]);
			
			p11.C_CreateObject(session_handle, attrs, true);			
			
		} catch (PKCS11Exception e) {
			throw new ScmException("Помилка збереження сертифікату на носії.", e);			
		}
	}		
	
}
