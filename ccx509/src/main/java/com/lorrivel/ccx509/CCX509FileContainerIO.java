/*
 * Stores a key container in a plain file named by path. Input and output streams are opened inside
 * AccessController.doPrivileged, and a wrapped IOException is unwrapped for the caller.
 * invalidate_and_delete overwrites the file twice, first with random bytes and then with a
 * constant, syncing after each pass, and then deletes it. Both flag methods return 0.
 */
package com.lorrivel.ccx509;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Random;

public class CCX509FileContainerIO implements CCX509KeyContainerIO {
	protected String key_container_file;
	
	public static CCX509FileContainerIO getInstance(String arg) {
		if (arg instanceof String) {
			return new CCX509FileContainerIO(arg);
		}
		throw new IllegalArgumentException("Invalid argument type: " + arg.getClass().getName());
	}
	
	public CCX509FileContainerIO(String a_key_container_file) {
		this.key_container_file = a_key_container_file;
	}
	
	@Override
	public InputStream get_input_stream() throws IOException {
		try {
			InputStream is = AccessController.doPrivileged(new PrivilegedExceptionAction<InputStream>() {
				@Override
				public InputStream run() throws IOException {
					InputStream is = new FileInputStream(CCX509FileContainerIO.this.key_container_file);
					return is;
				}
			});
			return is;
		} catch (PrivilegedActionException e) {
			// run declares only IOException, so any checked exception wrapped here is an
			// IOException and the cast holds.
			throw (IOException) e.getException();
		}
	}

	@Override
	public OutputStream get_output_stream() throws IOException {
		try {
			OutputStream is = AccessController.doPrivileged(new PrivilegedExceptionAction<OutputStream>() {
				@Override
				public OutputStream run() throws IOException {
					// FileOutputStream truncates an existing file, so the old container is
					// replaced rather than appended to.
					OutputStream is = new FileOutputStream(CCX509FileContainerIO.this.key_container_file);
					return is;
				}
			});
			return is;
		} catch (PrivilegedActionException e) {
			throw (IOException) e.getException();
		}
	}

	private static void fillFile(String fileName, long fileLength, byte[] fillBuffer) throws IOException {
		// The file is overwritten in place from its start. The loop writes exactly fileLength
		// bytes, so the file keeps its original size.
		RandomAccessFile os = new RandomAccessFile(fileName, "rw");
		int bytesToWrite = 0;
		while (fileLength > 0) {
			// Writes whole buffers, then the remainder. For example, a 10000-byte file with a
			// 4096-byte buffer gets writes of 4096, 4096 and 1808 bytes.
			bytesToWrite = fileLength > fillBuffer.length ? fillBuffer.length : (int) fileLength;
			os.write(fillBuffer, 0, bytesToWrite);
			fileLength -= bytesToWrite;
		}
		// Forces each pass to the storage device before the next pass or the deletion runs.
		os.getFD().sync();
		os.close();		
	}
	
	@Override
	public void invalidate_and_delete() throws IOException {
		Path filePath = FileSystems.getDefault().getPath(key_container_file);
		File file = filePath.toFile();
		// A path that is missing or names a directory throws IOException, and nothing is
		// overwritten or deleted.
		if (file.exists() && file.isFile()) {
			// перед удалением содержимое файла затирается дважды: случайными байтами и константой
			long fileLength = file.length();
			byte[] buffer = new byte[4096];
			Random rnd = new Random(System.nanoTime());
			rnd.nextBytes(buffer);
			fillFile(key_container_file, fileLength, buffer);
			// The random buffer from the first pass is replaced so that the second pass writes
			// 0x5A over the whole length.
			for (int i = 0; i < buffer.length; ++i) {
				buffer[i] = 0x5A;
			}
			fillFile(key_container_file, fileLength, buffer);
			Files.delete(filePath);
		} else {
			throw new IOException("Неможливо знищити ключовий контейнер, тому що шлях до нього вказує не на файл: " + key_container_file);
		}
	}

	@Override
	public int get_is_flags() {
		return 0;
	}

	@Override
	public int get_os_flags() {
		return 0;
	}
}
