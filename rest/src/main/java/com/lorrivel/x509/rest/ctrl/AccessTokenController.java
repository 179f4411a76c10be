/*
 * Handles POST /accessToken, which asks the model to issue an access token. Before the body is
 * read, both the model and the task manager must be in the STARTED state. The required
 * accessTimesNumber and the optional metaData, prefViewWidth and prefViewHeight are read from the
 * JSON body into an AccessTokenDescription. The model then either returns a token UUID, which is
 * sent back to the caller, or returns null, which produces a 403. Each step is logged with the
 * caller's Origin header.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.impl.AccessTokenDescription;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import javax.json.JsonObject;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;

@Path(value = "/accessToken")
@Produces(value = "application/json;charset=utf-8")
public class AccessTokenController {

	@POST
	@Consumes(value = "application/json;charset=utf-8")
	public Response createAccessToken(@Context ServletContext aServletContext, @Context HttpHeaders aHeaders,
			JsonObject aObj) {
		IModel m = ServiceManager.getModel();
		ITaskManager tm = ServiceManager.getTaskManager();
		Logger logger = LoggerHelper.getLogger();
		String origin = aHeaders.getRequestHeader("Origin") == null ? "noname"
				: aHeaders.getRequestHeader("Origin").toString();
		String lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToUseDs");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());
		// The service states are checked before the body is parsed, so while a service is stopped
		// even a malformed request gets the unavailable response.
		if (m.getState() != IService.EServiceState.STARTED) {
			return ResponseHelper.getModelServiceUnavailable();
		}
		if (tm.getState() != IService.EServiceState.STARTED) {
			return ResponseHelper.getTaskManagerServiceUnavailable();
		}
		if (aObj == null) {
			String message = ResourceHelper.getInstance().getLocalizedString(getClass(), "noJsonAccessToken");
			logger.warn(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());
			return ResponseHelper.builder(message).status(Response.Status.BAD_REQUEST).build();
		}
		int accessTimesNumber = 0;
		try {
			// With JSON-P, a missing key throws NullPointerException and a non-numeric value
			// throws ClassCastException, and both end in a 400. Zero and negative counts are not
			// rejected here and go on to the model.
			accessTimesNumber = aObj.getInt("accessTimesNumber");
		} catch (Exception e) {
			String message = ResourceHelper.getInstance().getLocalizedString(getClass(),
					"wrongParameterFormatAccessToken");
			logger.warn(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());
			return ResponseHelper.builder(message).status(Response.Status.BAD_REQUEST).build();
		}
		lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "dsUsageRequest");
		// The localized template is filled with the origin and the count, and the result becomes
		// the token's base description.
		String message = String.format(lMessage, origin, accessTimesNumber);
		AccessTokenDescription.Builder builder = new AccessTokenDescription.Builder(message);
		/*
		 * extended description
		 */
		try {
			// The three optional fields each sit in their own try block, so a missing or wrongly
			// typed field is skipped without affecting the others, and the builder keeps its
			// defaults for it.
			String metaData = aObj.getString("metaData");
			builder.setExtendedDescription(metaData);
		} catch (Exception e) {
			/*
			 * ignore
			 */
		}
		/*
		 * preferred view width
		 */
		try {
			int prefViewWidth = aObj.getInt("prefViewWidth");
			builder.setPrefViewWidth(prefViewWidth);
		} catch (Exception e) {
			/*
			 * ignore
			 */
		}
		/*
		 * preferred view height
		 */
		try {
			int prefViewHeight = aObj.getInt("prefViewHeight");
			builder.setPrefViewHeight(prefViewHeight);
		} catch (Exception e) {
			/*
			 * ignore
			 */
		}
		// A null UUID means the model refused to issue a token, and the caller receives 403
		// Forbidden.
		String accessTokenUuid = m.createAccessToken(accessTimesNumber, builder.build());
		if (accessTokenUuid == null) {
			String messsage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToUseDsRejected");
			LoggerHelper.getLogger()
					.warn(LoggerMessage.builder(messsage).uri(origin).build().getFormattedMessage());
			return ResponseHelper.builder(messsage)
					.status(Response.Status.FORBIDDEN)
					.build();
		}
		lMessage = ResourceHelper.getInstance().getLocalizedString(getClass(), "requestToUseDsSuccessfullyProcessed");
		String messsage = String.format(lMessage, accessTimesNumber);
		LoggerHelper.getLogger()
				.info(LoggerMessage.builder(messsage).uri(origin).build().getFormattedMessage());
		// On success the response carries the localized message and the UUID the client uses for
		// later calls.
		return ResponseHelper.builder(messsage)
				.accessTokenUuid(accessTokenUuid)
				.build();
	}

}
