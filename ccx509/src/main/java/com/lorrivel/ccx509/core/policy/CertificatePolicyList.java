/*
 * Runs a sequence of policies as one policy, so a list can itself be placed inside another list.
 */
package com.lorrivel.ccx509.core.policy;

import com.lorrivel.ccx509.CCX509Exception;
import com.lorrivel.ccx509.core.certs.CCX509Certificate;

import java.util.Date;
import java.util.Vector;

/**
 * Список политик по проверке сертификата.
 * 
 * 
 */
public class CertificatePolicyList extends Vector<ICertificateVerifyPolicy> implements ICertificateVerifyPolicy {

	private static final long serialVersionUID = 4102126599041958099L;

	@Override
	public void verify(CCX509Certificate cert, Date date) throws CCX509Exception {
		// Policies run in insertion order and the first one to throw stops the rest; an empty list
		// accepts every certificate.
		for (var i = 0; i < elementCount; i++) {
			var policy = elementAt(i);
			policy.verify(cert, date);
		}
	}
}
