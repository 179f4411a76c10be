package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.CtxUtils;
import com.lorrivel.ccx509.core.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Данный класс представляет заголовок цифровой подписи следующего формата:
 * 		["CSGP" - 4][резерв - 2][длина subjectKeyID - 1][subjectKeyID - 32][время - 4][резерв - 20]
 */
public class CCX509SignaturePrefix
{
	private KeyIdentifier subjectKeyID;
	private long signDate;
	
	/**
	 * 4 + 2 + 1 + 32 + 4 + 20 = 63 bytes, the exact length produced by getEncoded.
	 */
	protected static final int SIGN_SIZE = 4 + 2 + 1 + 32 + 4 + 20;

	/**
	 * Конструктор инициализирует поля объекта и формирует заголовок. Данные извлекаются из
	 * передаваемого сертификата.
	 * 
	 * @param cert - сертификат, который соответствует подписи.
	 * @param date - время проставления подписи.
	 */
	protected CCX509SignaturePrefix(CCX509Certificate cert, Date date) {
		this.subjectKeyID = new KeyIdentifier(cert.getSubjectKeyID());
		// Stored in whole seconds, so milliseconds are dropped. For example, 1500 ms is stored as
		// 1 and read back as 1000 ms.
		this.signDate = date.getTime() / 1000;
	}

	/**
	 * Данный метод производит инициализацию объекта данными из потока
	 * ввода и проверку заголовка подписи.
	 * 
	 * @param derInputStream - поток ввода.
	 * @throws CCX509InvalidSignatureFormatException
	 * @throws IOException
	 */
	private void init(InputStream derInputStream) throws CCX509InvalidSignatureFormatException, IOException {

		// Reading stops at the first mismatching byte, so the stream position after a failure
		// depends on where the mismatch was.
		if (derInputStream.read() != 'C' || derInputStream.read() != 'S' || derInputStream
			.read() != 'G' || derInputStream.read() != 'P') {
			throw new CCX509InvalidSignatureFormatException(
				"Відсутня ознака цифрового підпису.");
		}

		// Two reserved bytes, skipped without any check.
		CtxUtils.readShort(derInputStream);

		int id_length = derInputStream.read();

		// -1 means end of stream. The length is at most 32 because the id field is fixed at 32
		// bytes.
		if (id_length < 0 || id_length > 32) {
			throw new CCX509InvalidSignatureFormatException(
				"Неприпустима довжина поля subjectKeyID");
		}

		byte[] field_id = new byte[32];
		// The full 32-byte field is consumed whatever the length byte says, so the time field
		// stays at offset 4 + 2 + 1 + 32 = 39.
		derInputStream.read(field_id);

		byte[] subjectKeyIdentifEr = new byte[id_length];
		System.arraycopy(field_id, 0, subjectKeyIdentifEr, 0, id_length);

		this.subjectKeyID = new KeyIdentifier(subjectKeyIdentifEr);

		long time = CtxUtils.readInt(derInputStream);

		this.signDate = time;

		byte[] field_reserved = new byte[20];

		// Reserved bytes are consumed so that exactly SIGN_SIZE bytes are taken from the stream.
		derInputStream.read(field_reserved, 0, field_reserved.length);
	}

	/**
	 * Конструктор данного класса порождает объект данных на основе данных из потока ввода (
	 * предполагается, что данные в этом потоке могут содержать дополнительные данные, но
	 * максимум <code> CCX509SignaturePrefix.SIGN_SIZE</code>).
	 * 
	 * @see CCX509SignaturePrefix.SIGN_SIZE
	 * @param derInputStream - поток ввода
	 * @throws CCX509InvalidSignatureFormatException
	 * @throws IOException
	 */
	public CCX509SignaturePrefix(InputStream derInputStream) throws CCX509InvalidSignatureFormatException, IOException {
		init(derInputStream);
	}

	/**
	 * Конструктор данного класса порождает объект данных на основе массива байтов,
	 * содержащего заголовок подписи.
	 * 
	 * @param bySignature - массив байтов, содержащий заголовок подписи
	 * @throws CCX509InvalidSignatureFormatException
	 */
	public CCX509SignaturePrefix(byte[] bySignature) throws CCX509InvalidSignatureFormatException {
		try {
			init(new ByteArrayInputStream(bySignature));
		} catch (IOException e) {
			// An IOException while reading the array is reported as a signature format error.
			throw new CCX509InvalidSignatureFormatException(
				"Неприпустимий формат цифрового підпису.");
		}
	}


	/**
	 * Метод порождает байтовое представление заголовка подписи на основе объекта данного типа.
	 * 
	 * @return - данные, содержащиеся в заголовке подписи.
	 */
	public byte[] getEncoded() {

		byte[] rawSign = null;

		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream(
				CCX509SignaturePrefix.SIGN_SIZE);

			os.write((byte) 'C');
			os.write((byte) 'S');
			os.write((byte) 'G');
			os.write((byte) 'P');

			CtxUtils.writeShort(os, 0);

			byte[] field_id = new byte[32];
			Utils.fillArray(field_id, 0, field_id.length, (byte) 0);

			byte[] keyId = this.subjectKeyID.getBytes();

			// Ids longer than 32 bytes are cut to their first 32, and the length byte says 32. For
			// example, a 40-byte id decodes as its first 32 bytes.
			System.arraycopy(keyId, 0, field_id, 0, keyId.length > 32 ? 32
				: keyId.length);

			os.write(keyId.length > 32 ? 32 : keyId.length);
			os.write(field_id);

			long time = this.signDate;
			// Only the low 32 bits of the seconds value are written, so values above
			// Integer.MAX_VALUE do not round-trip.
			CtxUtils.writeInt(os, (int) time);

			byte[] field_reserved = new byte[20];
			Utils.fillArray(field_reserved, 0, field_reserved.length, (byte) 0);

			os.write(field_reserved, 0, field_reserved.length);

			rawSign = os.toByteArray();

		} catch (IOException e) {
			throw new CCX509RuntimeException(
				"Внутрішня помилка! Помилка формування цифрового підпису.");
		}

		return rawSign;
	}

	/**
	 * Возвращает дату проставления подписи.
	 * 
	 * @return
	 */
	public Date getSignDate() {
		// Seconds are scaled back to milliseconds. Any sub-second part was already lost at
		// construction.
		return new Date(this.signDate * 1000);
	}

	/**
	 * Возвращает уникальный идентификатор сертификата подписи (значение subjectKeyID).
	 * 
	 * @return
	 */
	public byte[] getSignCertUniqueID() {
		return this.subjectKeyID.getBytes();
	}
	
	public KeyIdentifier getSubjectKeyID() {
		return subjectKeyID;
	}
}
