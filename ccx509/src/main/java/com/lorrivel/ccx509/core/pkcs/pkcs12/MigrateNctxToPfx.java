package com.lorrivel.ccx509.core.pkcs.pkcs12;

import com.lorrivel.ccx509.CCX509ConfigException;
import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.CCX509FileContainerIO;
import com.lorrivel.ccx509.CCX509InvalidPasswordException;
import com.lorrivel.ccx509.CCX509KeyContainerException;
import com.lorrivel.ccx509.CCX509KeyContainerIO;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.ccx509.core.certs.KeyIdentifier;
import com.lorrivel.ccx509.core.ctx.CertificateRequestContainer;
import com.lorrivel.ccx509.core.ctx.CryptoContext;
import com.lorrivel.ccx509.core.ctx.PrivateKeyWithId;
import com.lorrivel.ccx509.core.utils.ByteArrayContainerIO;
import com.lorrivel.ccx509.core.utils.DebugHelper;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

/**
 * Мигрирует объкты из CryptoContext в PKCS# 12
 * 
 *
 */
public class MigrateNctxToPfx {
	/**
	 * Once passed in, both containers belong to this object. close() closes them, including ones
	 * the caller built and handed to the constructor.
	 */
	protected CryptoContext nctx;
	protected PfxContainer pfx;
	
	/**
	 * The certificate and key counters rise only when the PKCS #12 container accepts the object.
	 * The request counter rises on every add.
	 */
	protected int migratedCertificateCount;
	protected int migratedPrivateKeyCount;
	protected int migratedCertificateRequestCount;
	
	/**
	 * Выполняет миграцию объектов из CryptoContext в PKCS #12 контейнер.
	 * 
	 * @param nctxIo
	 * @param pfxIo
	 * @param password
	 * @throws IOException
	 * @throws CCX509Exception
	 */
	public static void migrate(CCX509KeyContainerIO nctxIo, CCX509KeyContainerIO pfxIo, String password) throws IOException, CCX509Exception {
		MigrateNctxToPfx m = new MigrateNctxToPfx(nctxIo, pfxIo, password);
		
		// This only adds objects to the container. Nothing reaches pfxIo until flush(true) on the
		// next line, which has to run before close().
		m.migrate();
		m.getPfx().flush(true);
		// After close() both fields are null, so getPfx() and getNctx() return null from then on.
		m.close();
	}

	/**
	 * Выполняет миграцию объектов из CryptoContext в PKCS #12 контейнер.
	 * 
	 * @param nctxFilePath
	 * @param pfxFilePath
	 * @param password
	 * @throws IOException
	 * @throws CCX509Exception
	 */
	public static void migrate(String nctxFilePath, String pfxFilePath, String password) throws IOException, CCX509Exception {
		CCX509FileContainerIO nctxIo = new CCX509FileContainerIO(nctxFilePath);
		CCX509FileContainerIO pfxIo = new CCX509FileContainerIO(pfxFilePath);

		migrate(nctxIo, pfxIo, password);
	}

	/**
	 * Выполняет миграцию объектов из CryptoContext в PKCS #12 контейнер в памяти и возвращает его.
	 * 
	 * @param ctx
	 * @param password
	 * @return
	 * @throws CCX509Exception 
	 */
	static PfxContainer migrate(CryptoContext ctx, String password) throws CCX509Exception {
		ByteArrayContainerIO pfxIo = new ByteArrayContainerIO();
		PfxContainer pfx = new PfxContainer(pfxIo, password);
		MigrateNctxToPfx m = new MigrateNctxToPfx(ctx, pfx);

		// The container is neither flushed nor closed here. The caller owns it and its in-memory
		// bytes.
		m.migrate();
		
		return pfx;
	}
	
	/**
	 * Configures миграция CryptoContext в Cipher PfxContainer
	 * 
	 * @param nctxFile Имя входного файла контейнра CryptoContext
	 * @param pfxFile Имя выходного файла конетйнера PKCS#12
	 * @param password Пароль для контейнера CryptoContext
	 * @throws CCX509KeyContainerException
	 * @throws IOException
	 * @throws CCX509InvalidPasswordException
	 * @throws CCX509ConfigException
	 */
	MigrateNctxToPfx(String nctxFile, String pfxFile, String password) throws CCX509KeyContainerException, IOException, CCX509InvalidPasswordException, CCX509ConfigException {
		this(new CCX509FileContainerIO(nctxFile), new CCX509FileContainerIO(pfxFile), password);
	}

	/**
	 * Configures миграция CryptoContext в Cipher PfxContainer
	 * 
	 * @param nctxIo Контейнер для загрузки ключей и сертификатов CryptoContext
	 * @param pfxIo Контейнер для сохранения ключей и сертификатов PKCS#12
	 * @param password Пароль для контейнера CryptoContext
	 * @throws CCX509KeyContainerException
	 * @throws IOException
	 * @throws CCX509InvalidPasswordException
	 * @throws CCX509ConfigException
	 */
	MigrateNctxToPfx(CCX509KeyContainerIO nctxIo, CCX509KeyContainerIO pfxIo, String password) throws CCX509KeyContainerException, IOException, CCX509InvalidPasswordException, CCX509ConfigException {
		// The same password opens the CryptoContext and protects the new PKCS #12 container.
		this(CryptoContext.getInstance(nctxIo.get_input_stream(), password), new PfxContainer(pfxIo, password));
	}

	/**
	 * Configures миграция CryptoContext в Cipher PfxContainer
	 * 
	 * @param nctx Загруженный CryptoContext
	 * @param pfxIo Контейнер для сохранения ключей и сертификатов PKCS#12
	 * @param password Пароль для контейнера PKCS#12
	 * @throws CCX509ConfigException
	 */
	MigrateNctxToPfx(CryptoContext nctx, CCX509KeyContainerIO pfxIo, String password) throws CCX509ConfigException {
		this(nctx, new PfxContainer(pfxIo, password));
	}

	/**
	 * Configures миграция CryptoContext в Cipher PfxContainer
	 * 
	 * @param nctx Ready CrypctoContext with private keys, certificates & Co.
	 * @param pfx Ready Cipher PfxContainer with previous keys and certificates.
	 */
	MigrateNctxToPfx(CryptoContext nctx, PfxContainer pfx) throws CCX509ConfigException {
		this.nctx = nctx;
		this.pfx = pfx;
		migratedCertificateCount = 0;
		migratedPrivateKeyCount = 0;
		migratedCertificateRequestCount = 0;
	}

	/**
	 * A second call does nothing, since each field is set to null after it is closed.
	 */
	void close() {
		if(nctx != null) {
			nctx.close();
			nctx = null;
		}
		if(pfx != null) {
			pfx.close();
			pfx = null;
		}
	}
	
	/**
	 * Every private key is offered, but only those for which addPrivateKey returns true are
	 * counted.
	 */
	private void migratePrivateKeys() throws CCX509Exception {
		Iterator<PrivateKeyWithId> i = nctx.getPrivateKeys().iterator();
		
		if(DebugHelper.debugging()) DebugHelper.println("Private keys {");
		while(i.hasNext()) {
			PrivateKeyWithId k = i.next();
			if(DebugHelper.debugging()) DebugHelper.println("\t" + k.getKeyId());
			if(pfx.addPrivateKey(k))
				migratedPrivateKeyCount++;
		}
		if(DebugHelper.debugging()) DebugHelper.println("}");
	}
	
	/**
	 * Every certificate is offered, but only those for which add_certificate returns true are
	 * counted.
	 */
	private void migrateCertificates() throws CCX509Exception {
		if(DebugHelper.debugging()) DebugHelper.println("Certificates {");
		Iterator<CCX509Certificate> it = nctx.get_certificate_list().iterator();
		
		while(it.hasNext()) {
			CCX509Certificate c = it.next();
			if(DebugHelper.debugging()) {
				DebugHelper.println("{");
				DebugHelper.println("\tsubjectKeyId:\t" + new KeyIdentifier(c.getSubjectKeyID()));
				DebugHelper.println("\tSubject:\t" + c.getSubjectName());
				DebugHelper.println("\tIssuer:\t\t" + c.getCertificateId().getIssuer());
				DebugHelper.println("\tSerial:\t\t" + c.getCertificateId().getSerialNumber());
				DebugHelper.println("}");
			}
			if(pfx.add_certificate(c))
				migratedCertificateCount++;
			else
				DebugHelper.println("NOT migrated!");
		}
		if(DebugHelper.debugging()) DebugHelper.println("}");
	}
	
	private void migrateCertificateRequests() throws CCX509Exception {
		if(DebugHelper.debugging()) DebugHelper.println("Certificate requests {");
		Iterator<CertificateRequestContainer> j = nctx.getCertificationRequests().iterator();
		
		while(j.hasNext()) {
			CertificateRequestContainer r = j.next();
			pfx.add_certification_request(r);
			migratedCertificateRequestCount++;
			if(DebugHelper.debugging()) {
				DebugHelper.println("{");
				DebugHelper.println("\tsubjectKeyId:\t" + new KeyIdentifier(r.getSubjectKeyID()));
				DebugHelper.println("\tSubject:\t" + r.getSubjectName());
				DebugHelper.println("}");
			}
		}
		if(DebugHelper.debugging()) DebugHelper.println("}");
	}
	
	/**
	 * The order is fixed: certificates, then private keys, then certificate requests. An exception
	 * stops the run and leaves what was already added unflushed.
	 */
	void migrate() throws CCX509Exception {
		migrateCertificates();
		migratePrivateKeys();
		migrateCertificateRequests();
	}

	int getMigratedCertificateCount() { return migratedCertificateCount; }
	int getMigratedPrivateKeyCount() { return migratedPrivateKeyCount; }
	int getMigratedCertificateRequestCount() { return migratedCertificateRequestCount; }

	PfxContainer getPfx() { return pfx; }
	CryptoContext getNctx() { return nctx; }
	
	//
	// Migration from the command line.
	//
	public static void main(String[] args) {
		// Debug output is on for command-line runs, so each migrated object is printed.
		DebugHelper.enableDebug(true);
		try {
			if(args.length < 2) {
				System.err.println("Usage: MigrateNctxToPfx <ncxt file> <password> [pfx]");
				return;
			}
			
			String nctxFile = args[0];
			String password = args[1];
			String pfxFile;

			// Without a third argument the file name is cut at its first dot, ignoring the directory part. For example,
			// "store.v1.nctx" gives "store.pfx", and "store", which has no dot, also gives
			// "store.pfx".
			if(args.length < 3) {
				int i = nctxFile.indexOf('.', Math.max(nctxFile.lastIndexOf('/'), nctxFile.lastIndexOf('\\')) + 1);
				if(i >= 0)
					pfxFile = nctxFile.substring(0, i) + ".pfx";
				else
					pfxFile = nctxFile + ".pfx";
			}
			else
				pfxFile = args[2];
			
			MigrateNctxToPfx m = new MigrateNctxToPfx(nctxFile, pfxFile, password);
			m.migrate();
			// This writes the file that is reopened below to check what was stored.
			m.getPfx().flush(true);
			System.out.println("Private keys:\t" + m.getMigratedPrivateKeyCount());
			System.out.println("Certificates:\t" + m.getMigratedCertificateCount());
			System.out.println("Cert requests:\t" + m.getMigratedCertificateRequestCount() );
			
			/*
			 * Open PfxContainer from file to check migration
			 */
			System.out.println("------------------------------------------------");
			// The written file is read back with the same password, so the figures below come from
			// the file rather than from memory.
			PfxContainer pfx = new PfxContainer(new CCX509FileContainerIO(pfxFile), password);
			pfx.load();

			CryptoContext nctx = m.getNctx();
			System.out.println("NCTX active key id:\t" + nctx.get_active_key_id());
			System.out.println("Pfx active key id:\t" + pfx.get_active_key_id());
			System.out.println("Pfx certificates:\t" + pfx.get_certificate_list().size());
			System.out.println("Pfx requests:\t\t" + pfx.getCertificationRequests().size());
			
			System.out.println("Certificates:");
			Collection<CCX509Certificate> certList = pfx.get_certificate_list();
			Iterator<CCX509Certificate> itc = certList.iterator();
			while(itc.hasNext()) {
				CCX509Certificate c = itc.next();
				System.out.println(c.getSubjectName());
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
