package com.lorrivel.ccx509;

/**
 * Коди причин відкликання сертифіката (CRLReason, RFC 5280). Код 7 не використовується.
 */
public interface RevocationReasonCodes {
	/** Причину відкликання не зазначено. */
	int UNSPECIFIED = 0;
	/** Компрометація особистого ключа. */
	int KEY_COMPROMISE = 1;
	/** Компрометація особистого ключа ЦСК. */
	int CA_COMPROMISE = 2;
	/** Зміна власника. */
	int AFFILIATION_CHANGED = 3;
	/** Сертифікат замінено новим. */
	int SUPERSEDED = 4;
	/** Припинення операцій з сертифікатом. */
	int CESSATION_OF_OPERATION = 5;
	/** Дію сертифіката призупинено. */
	int CERTIFICATE_HOLD = 6;
	/** Видалено із списку (розблоковано). */
	int REMOVE_FROM_CRL = 8;
	/** Відкликання повноважень. */
	int PRIVILEGE_WITHDRAWN = 9;
	/** Компрометація ключа центру атрибутів. */
	int AA_COMPROMISE = 10;
}
