package com.lorrivel.ccx509;

import com.lorrivel.ccx509.core.ctx.CtxUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Данный класс представляет суфикс, который добавляется к зашифрованному потоку. 
 * Суфикс имеет следующий формат:
 * 		[FORMAT_ID - 4][IMIT - 8]
 * значение FORMAT_ID определяется константой ccxsMagic
 * IMIT - имитовставка размером 8 байт
 */
public class CCX509EncryptedDataSuffix {
	private byte[] imit;
	/**
	 * Marker written before the 8-byte imit; init rejects any suffix whose first int differs. The
	 * encoded suffix is always 4 + 8 = 12 bytes.
	 */
	private static final int ccxsMagic = 1398293315;
	
	/**
	 * Конструктор инициализирует объект на основании существующего
	 * потока данных, содержащего суфикс. 
	 * 
	 * @param is
	 * @throws CCX509InvalidEncryptedDataHeaderFormatException
	 * @throws IOException
	 */
	public CCX509EncryptedDataSuffix(InputStream is) throws CCX509InvalidEncryptedDataHeaderFormatException, IOException {
		init(is);
	}
	
	private void init(InputStream is) throws CCX509InvalidEncryptedDataHeaderFormatException, IOException {
		// The marker is checked before the imit is read, so a stream at the wrong position fails
		// with a format error instead of yielding a wrong imit.
		int magic = CtxUtils.readInt(is);
		if (magic != ccxsMagic) {
			throw new CCX509InvalidEncryptedDataHeaderFormatException("Неприпустимий формат суфікса шифрованого повідомлення.");
		}
		imit = new byte[8];
		// Reads are repeated until the imit is filled. End of stream (-1) before that is reported as a
		// format error.
		if (is.readNBytes(imit, 0, imit.length) != imit.length) {
			throw new CCX509InvalidEncryptedDataHeaderFormatException("Помилка читання суфікса шифрованого повідомлення.");
		}
	}
	
	
	/**
	 * Конструктор инициализирует объект массивом байтов (имитовставкой).
	 * @param imit - имитовставка, размером 8 байт
	 * @throws CCX509RuntimeException
	 */
	protected CCX509EncryptedDataSuffix(byte[] imit) {
		if (imit.length != 8) {
			throw new CCX509RuntimeException("Неверный размер имитовставки");
		}
		// The array is stored as given and getImit returns the same array, so changes by the
		// caller alter the stored imit.
		this.imit = imit;
	}
	
	/**
	 * Возвращает имитовставку зашифрованных данных.
	 * 
	 * @return
	 */
	public byte[] getImit() {
		return imit;
	}
	
	/**
	 * Записывает суфикс, предназначеный для зашифрованного
	 * сообщения, в <code>OutputStream</code>
	 * 
	 * @param os - объект <code>OutputStream</code>
	 * @throws IOException
	 */
	public void write(OutputStream os) throws IOException {
		CtxUtils.writeInt(os, ccxsMagic);
		os.write(imit);
	}
	
	/**
	 * Возвращает массив байтов, содержащий суфикс, предназначеный для
	 * зашифрованного сообщения.
	 * 
	 * @return - массив байтов.
	 */
	public byte[] getEncoded() {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			write(os);
			return os.toByteArray();
		} catch (IOException e) {
			// The checked exception is rethrown unchecked, so getEncoded declares none.
			throw new CCX509RuntimeException("Помилка формування суфікса шифрованого повідомлення.");
		}
	}
}
