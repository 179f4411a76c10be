/*
 * Declares the operations on one open medium session. They cover login and logout, PIN change,
 * reading, writing and deleting the key container, and reading and writing certificates. Every
 * method reports its failures as ScmException or one of its subtypes.
 */
package ua.lorrivel.scm;

import java.util.Vector;

/**
 * A session with one medium, opened by {@link ScmProvider#open_session(ScmSlotId, boolean)}. The
 * medium keeps one key container (found by label and application; the variants without them use
 * the provider's default names) and a list of certificates.
 */
public interface ScmSession {

	public ScmMediaType get_media_type();

	public void close() throws ScmException;

	/**
	 * A wrong PIN is reported as {@link ScmPinCheckException}.
	 */
	public void login(String pin) throws ScmException;

	/**
	 * A char[] PIN can be overwritten by the caller after the call, which a String does not allow.
	 */
	public void login(char[] pin) throws ScmException;

	public void logout() throws ScmException;

	public void change_pin(String old_pin, String new_pin) throws ScmException;

	public void change_pin(char[] old_pin, char[] new_pin) throws ScmException;

	public byte[] read_container() throws ScmException;

	public byte[] read_container(String label, String application) throws ScmException;

	public byte[] read_container_part(int offset, int size) throws ScmException;

	public void write_container(boolean private_space, byte[] data) throws ScmException;

	public void write_container(boolean private_space, String label, String application, byte[] data) throws ScmException;

	public void delete_container() throws ScmException;

	public void delete_container(String label, String application) throws ScmException;

	/**
	 * Gives the encodings of all certificates on the medium.
	 */
	public Vector<byte[]> read_certificate_list() throws ScmException;

	/**
	 * Finds a certificate that matches every non-null field; gives null when there is none.
	 */
	public byte[] read_certificate(byte[] skid, byte[] issuer, byte[] serial) throws ScmException;

	/**
	 * skid, issuer and serial match the fields that read_certificate searches by; subject is
	 * stored as well but is not one of the search fields.
	 */
	public void write_certificate(byte[] cert_bytes, byte[] skid, byte[] subject, byte[] issuer, byte[] serial) throws ScmException;
}
