/*
 * Serves details of the active certificate held by the model's crypto context: a JSON description,
 * or the DER encoding in Base64. The keyType path value selects the signature or the key-agreement
 * certificate. Each request requires the model to be STARTED and creates a new context from the
 * model's factory. Any exception while reading the certificate becomes a 500 with the cause
 * attached. An unknown keyType, or no active certificate, gives an empty JSON object with status
 * 200 rather than an error.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509CertificateInfo;
import com.lorrivel.ccx509.CCX509Context;
import com.lorrivel.ccx509.KeyType;
import com.lorrivel.x509.rest.common.certinfo.CertificateInfo;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;

import java.util.Base64;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;

@Path(value = "/")
@Produces(value = "application/json")
public class CertificateDataController {

	@GET
	@Path(value = "/certificate/info/{keyType}")
	@CacheHeader
	public Response getCertificateDataNew(
			@Context ServletContext aServletContext,
			@PathParam(value = "keyType") String keyType,
			@Context HttpHeaders aHeaders
	) {
		// The newer path delegates to the older handler, so both URLs behave identically.
		return getCertificateDataOld(aServletContext, keyType, aHeaders);
	}

	@GET
	@Path(value = "/certificateInfo/{keyType}")
	@CacheHeader
	public Response getCertificateDataOld(
			@Context ServletContext aServletContext,
			@PathParam(value = "keyType") String keyType,
			@Context HttpHeaders aHeaders
	) {
		IModel m = ServiceManager.getModel();
		Logger logger = LoggerHelper.getLogger();
		// The list's toString, or "noname" when the header is missing, is used only to tag the log
		// lines.
		String origin = aHeaders.getRequestHeader("Origin") == null ? "noname"
				: aHeaders.getRequestHeader("Origin").toString();
		String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToGetCertificateData");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
		if (m.getState() != IService.EServiceState.STARTED) {
			return ResponseHelper.getModelServiceUnavailable();
		}
		CertificateInfo ci = null;
		try {
			// A base instance that is not a CCX509Context throws ClassCastException here, which
			// the catch below turns into a 500.
			CCX509Context ctx = (CCX509Context) m.getCryptoContextFactory().createContext().getBaseInstance();
			CCX509CertificateInfo activeCertInfo = null;
			// The comparison is exact and case-sensitive: "Signature" matches neither branch, so
			// ci stays null and the reply is {}.
			if (keyType.equals("signature")) {
				activeCertInfo = ctx.getActiveCertificateInfo(KeyType.SIGNATURE);
			}
			if (keyType.equals("keyAgreement")) {
				activeCertInfo = ctx.getActiveCertificateInfo(KeyType.KEY_AGREEMENT);
			}
			if (activeCertInfo != null) {
				ci = new CertificateInfo(activeCertInfo);
			}
		} catch (Exception aE) {
			// The stack trace is printed only when the exception has no message.
			if (aE.getMessage() == null) {
				aE.printStackTrace();
			}
			String message = ResourceHelper.getInstance().getLocalizedString(getClass(),
					"failureWhileGettingCertificateData");
			logger.error(LoggerMessage.builder(message).message(Util.getExceptionMessage(aE)).uri(origin).build()
					.getFormattedMessage(), aE);
			return ResponseHelper.builder(message).failureCause(Util.getExceptionMessage(aE))
					.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "certificateInfoOk");
		logger.info(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());
		// For example, a keyType of "signature" with no active signature certificate returns an
		// empty object, not a 404.
		return Response.status(Response.Status.OK)
				.entity(ci == null ? Json.createObjectBuilder().build() : ci.getJsonObject()).build();
	}

	@GET
	@Path(value = "/certificate/base64/{keyType}")
	@CacheHeader
	public Response getCertificateBase64Data(
			@Context ServletContext aServletContext,
			@PathParam(value = "keyType") String keyType,
			@Context HttpHeaders aHeaders
	) {
		IModel m = ServiceManager.getModel();
		Logger logger = LoggerHelper.getLogger();
		String origin = aHeaders.getRequestHeader("Origin") == null ? "noname"
				: aHeaders.getRequestHeader("Origin").toString();
		String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(),
				"requestToGetCertificateInBase64");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
		if (m.getState() != IService.EServiceState.STARTED) {
			return ResponseHelper.getModelServiceUnavailable();
		}
		CCX509CertificateInfo activeCertInfo = null;
		// The empty default is never sent, because the base64Data key is added only when a
		// certificate was found.
		String certificateBase64Data = "";
		try {
			CCX509Context ctx = (CCX509Context) m.getCryptoContextFactory().createContext().getBaseInstance();
			if (keyType.equals("signature")) {
				activeCertInfo = ctx.getActiveCertificateInfo(KeyType.SIGNATURE);
			}
			if (keyType.equals("keyAgreement")) {
				activeCertInfo = ctx.getActiveCertificateInfo(KeyType.KEY_AGREEMENT);
			}
			if (activeCertInfo != null) {
				// The standard Base64 encoder produces a single padded line with no line breaks.
				certificateBase64Data = Base64.getEncoder().encodeToString(activeCertInfo.getDEREncoded());
			}
		} catch (Exception aE) {
			if (aE.getMessage() == null) {
				aE.printStackTrace();
			}
			String message = ResourceHelper.getInstance().getLocalizedString(getClass(),
					"failureWhileGettingCertificateInBase64");
			logger.error(LoggerMessage.builder(message).message(Util.getExceptionMessage(aE)).uri(origin).build()
					.getFormattedMessage(), aE);
			return ResponseHelper.builder(message).failureCause(Util.getExceptionMessage(aE))
					.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
		String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "certificateInBase64Ok");
		logger.info(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());
		JsonObjectBuilder job = Json.createObjectBuilder();
		// Callers must treat a missing base64Data key as "no certificate for this key type".
		return Response.status(Response.Status.OK)
				.entity(activeCertInfo == null ? job.build() : job.add("base64Data", certificateBase64Data).build())
				.build();
	}
	
}
