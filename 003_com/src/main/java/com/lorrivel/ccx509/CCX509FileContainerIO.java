/*
 * Gives access to a key container kept as an ordinary file at the path given to the constructor.
 * Input and output streams are opened inside AccessController.doPrivileged. The IOException the
 * file stream constructors raise comes back wrapped in PrivilegedActionException and is rethrown
 * unwrapped. Deletion overwrites the file's whole current length twice, first with pseudo-random
 * bytes and then with the byte 'Z', syncing each pass to the device, and only then removes the
 * path. Both flag getters return 0.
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

	/**
	 * Any non-null String passes the check and gets a new instance wrapping that path.
	 */
	public static CCX509FileContainerIO getInstance( String argument ) {
		if( argument instanceof String ) return new CCX509FileContainerIO( argument );
		throw new IllegalArgumentException( "Invalid argument type: " + argument.getClass().getName() );
	}

	public CCX509FileContainerIO( String a_key_container_file ) {
		this.key_container_file = a_key_container_file;
	}

	public InputStream get_input_stream() throws IOException {
		try {
			InputStream is = AccessController.doPrivileged( new PrivilegedExceptionAction<InputStream>() {
				public InputStream run() throws IOException {
					return new FileInputStream( key_container_file );
				}
			} );
			return is;
		} catch( PrivilegedActionException e ) {
			// The privileged action declares only IOException, so the wrapped cause is always one
			// and the cast holds.
			throw (IOException)e.getException();
		}
	}
	public OutputStream get_output_stream() throws IOException {
		try {
			OutputStream is = AccessController.doPrivileged( new PrivilegedExceptionAction<OutputStream>() {
				public OutputStream run() throws IOException {
					return new FileOutputStream( key_container_file );
				}
			} );
			return is;
		} catch( PrivilegedActionException e ) {
			throw (IOException)e.getException();
		}
	}

	/**
	 * Overwrites the first fileLength bytes in place, in chunks no larger than the buffer. Mode rw
	 * does not truncate, so the file keeps its length. For 10000 bytes and a 4096-byte buffer the
	 * writes are 4096, 4096 and 1808.
	 */
	private static void fillFile( String fileName, long fileLength, byte[] fillBuffer ) throws IOException {
		RandomAccessFile os = new RandomAccessFile( fileName, "rw" );
		long unwrittenLength = fileLength;
		for( ; 0 < unwrittenLength; ) {
			int bytesToWrite = (unwrittenLength > fillBuffer.length) ? fillBuffer.length : (int)unwrittenLength;
			os.write( fillBuffer, 0, bytesToWrite );
			unwrittenLength -= bytesToWrite;
		}
		// Forces the written bytes to the device before closing, so each pass reaches storage
		// before the next one starts.
		os.getFD().sync();
		os.close();
	}

	@Override
	public void invalidate_and_delete() throws IOException {
		Path filePath = FileSystems.getDefault().getPath( key_container_file );
		File file = filePath.toFile();
		// Missing paths and directories skip the wipe and end in the IOException below, which
		// names the path.
		if( file.exists() && file.isFile() ) {
			long fileLength = file.length();
			byte[] buffer = new byte[4096];
			Random rnd = new Random( System.nanoTime() );
			rnd.nextBytes( buffer );
			fillFile( key_container_file, fileLength, buffer );
			for( int i = 0; i < buffer.length; i++ ) buffer[ i ] = (byte)'Z';
			fillFile( key_container_file, fileLength, buffer );
			Files.delete( filePath );
			return;
		}
		throw new IOException( "Неможливо знищити ключовий контейнер, тому що шлях до нього вказує не на файл: " + key_container_file );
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
