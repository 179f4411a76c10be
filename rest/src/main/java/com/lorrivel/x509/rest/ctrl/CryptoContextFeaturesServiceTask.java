/*
 * Reports which certificate-information features the current crypto context can offer. It adds an
 * option for each key type, signature and key agreement, that has an active certificate. It must
 * run on a thread that implements ICryptoContextHolder; on any other thread the cast throws
 * ClassCastException.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.x509.rest.common.core.EApplicationFeature;
import com.lorrivel.x509.rest.common.core.ICryptoContextHolder;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

public class CryptoContextFeaturesServiceTask implements Callable<Set<? extends EApplicationFeature>> {

	@Override
	public Set<EApplicationFeature> call() throws Exception {
		ICryptoContextHolder tw = (ICryptoContextHolder) Thread.currentThread();
		Object o = tw.getCryptoContext().getBaseInstance();
		// A context of any other type cannot answer the queries below, so the task fails with a
		// localized UnsupportedOperationException instead.
		if (!(o instanceof CCX509Context)) {
			String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "unsupportedContextType");
			throw new UnsupportedOperationException(lMessage);
		}
		CCX509Context cntx = (CCX509Context)o;
		Set<EApplicationFeature> options = new HashSet<>();
		// A failure is logged and the options gathered so far are still returned. If the
		// key-agreement query throws, the result may hold only the signature option.
		try {
			if (cntx.getActiveCertificateInfo(KeyType.SIGNATURE) != null) {
				options.add(EApplicationFeature.CERT_SIGNATURE_INFO_OPT);
			}
			if (cntx.getActiveCertificateInfo(KeyType.KEY_AGREEMENT) != null) {
				options.add(EApplicationFeature.CERT_KEYAGREEMENT_INFO_OPT);
			}
		} catch (Exception e) {
			if (e.getMessage() == null) {
				e.printStackTrace();
			}
			LoggerHelper.getLogger().error(Util.getExceptionMessage(e));
		}
		return options;
	}

}
