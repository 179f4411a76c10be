/*
 * Pairs a SafeContents with a flag that is fixed at construction and tells the saving code whether
 * to store the table as encryptedData or as plain data.
 */
package com.lorrivel.ccx509.core.pkcs.pkcs12;

/**
 * Таблиця SafeContents разом з ознакою, чи зберігається вона в контейнері зашифрованою
 * (ContentInfo типу encryptedData) або відкритою (ContentInfo типу data).
 */
public class SafeContentsInfo {

	protected final SafeContents safeContents;
	protected final boolean encrypt;

	public SafeContentsInfo(SafeContents safeContents, boolean encrypt)
	{
		this.safeContents = safeContents;
		this.encrypt = encrypt;
	}

	public SafeContents getSafeContents()
	{
		return safeContents;
	}

	/**
	 * true, якщо таблицю при збереженні слід шифрувати.
	 */
	public boolean shouldBeEncrypted()
	{
		return encrypt;
	}
}
