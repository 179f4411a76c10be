/*
 * Handles PUT /option, which applies application settings from a JSON body to the shared model and
 * reports which ones were applied. The body is checked before the model state, so a missing body
 * gets BAD_REQUEST even while the model is down. Only serviceUptime is recognised and other keys
 * are ignored. Each applied option is logged and returned in the response's settedOptions map.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.ISjwsaModel;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerMessage;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import java.util.HashMap;
import java.util.Map;

import javax.json.JsonObject;
import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;

/**
 * REST контроллер для общий операций с сервисом.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class SjwsaServiceController {
	
	/**
	 * Изменение параметров приложения.
	 * 
	 * @param aServletContext контекст сервлета.
	 * @param aHeaders заголовки HTTP-запроса.
	 * @param aObj JSON-объект, содержащий устанавливаемые параметры.
	 * @return результат изменения.
	 */
	@PUT
	@Path("/option")
	@Consumes(MediaType.APPLICATION_JSON)
	public Response setOption(@Context ServletContext aServletContext,
	                          @Context HttpHeaders aHeaders,
	                          JsonObject aObj) {
		
		IModel m = ServiceManager.getModel();
		Logger logger = LoggerHelper.getLogger();
		String origin = aHeaders.getRequestHeader("Origin") == null ? "noname" :
		                aHeaders.getRequestHeader("Origin").toString();
		
		// A null body ends the request before the request itself is logged.
		if (aObj == null) {
			String message = ResourceHelper.getInstance().
					         getLocalizedString(this.getClass(), "noJsonAppOption");
			logger.warn(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());
			return ResponseHelper.builder(message).
			                      status(Response.Status.BAD_REQUEST).build();
		} // if
		
		String lMessage = ResourceHelper.getInstance().
				          getLocalizedString(this.getClass(), "requestToSetAppOption");
		logger.info(LoggerMessage.builder(lMessage).uri(origin).build().getFormattedMessage());		
		
		if ((m.getState() == IService.EServiceState.STARTED) && (m instanceof ISjwsaModel)) {

			ISjwsaModel sjwsaModel = (ISjwsaModel)m;
			// Collects name-to-value pairs of the options actually applied; it stays empty when
			// the body has no string serviceUptime, and the call still reports success.
			Map<String, String> settedOptions = new HashMap<>();
			String serviceUptime = aObj.getString("serviceUptime", null);
			
			if (serviceUptime != null) {
				// The value echoed back is read from the model after setting, so the response
				// shows what the model holds rather than the raw string that was sent.
				sjwsaModel.setServiceUptime(serviceUptime);
				settedOptions.put("serviceUptime", String.valueOf(sjwsaModel.getServiceUptime()));
			} // if
			
			lMessage = ResourceHelper.getInstance().
					   getLocalizedString(this.getClass(), "parameterSetToValue");
			
			// The localized template takes the option name as its first argument and the value as
			// its second, for example serviceUptime and whatever getServiceUptime returned.
			for (Map.Entry<String, String> entry : settedOptions.entrySet()) {
				logger.info(LoggerMessage.builder(String.format(lMessage, entry.getKey(), entry.getValue())).
				            uri(origin).build().getFormattedMessage());
			} // for
			
			String message = ResourceHelper.getInstance().
					         getLocalizedString(this.getClass(), "appOptionSetOk");
			logger.info(LoggerMessage.builder(message).uri(origin).build().getFormattedMessage());				
			
			return ResponseHelper.builder(message).
			                      settedOptions(settedOptions).build();
			
		} else {
			return ResponseHelper.getModelServiceUnavailable();
		} // if
		
	} // setOption()

} // SjwsaServiceController
