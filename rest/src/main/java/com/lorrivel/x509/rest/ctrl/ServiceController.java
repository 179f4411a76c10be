/*
 * Answers GET /status with one health check of the two shared services. The model is checked first
 * and then the task manager, so when both are down the model's unavailable response is returned.
 * Only when both report STARTED does it build a success response with the localized servicesOk
 * message.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;

import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Контроллер сервиса.
 */
@Path("/")
@Produces(MediaType.APPLICATION_JSON)
public class ServiceController {
	
	/**
	 * Выдает сведения о статусе работы сервиса.
	 * 
	 * @param aServletContext контекст сервлета.
	 * @param aHeaders заголовки HTTP-запроса.
	 * @return результат проверки.
	 */
	@GET
	@Path("/status")
	@CacheHeader
	public Response getStatus(@Context ServletContext aServletContext, 
	                          @Context HttpHeaders aHeaders) {
		
		IModel m = ServiceManager.getModel();
		ITaskManager tm = ServiceManager.getTaskManager();
		LoggerHelper.getLogger();
		String origin = aHeaders.getRequestHeader("Origin") == null ? "noname" :
		                aHeaders.getRequestHeader("Origin").toString();
		
		if (m.getState() == IService.EServiceState.STARTED) {
			
			if (tm.getState() == IService.EServiceState.STARTED) {
				String message = ResourceHelper.getInstance().getLocalizedString(this.getClass(), "servicesOk");
				// No message is logged on any path here; the success response carries only the
				// localized text.
				return ResponseHelper.builder(message).build();
			} else {
				return ResponseHelper.getTaskManagerServiceUnavailable();
			} // if
			
		} else {
			return ResponseHelper.getModelServiceUnavailable();
		} // if
		
	} // getStatus()

} // ServiceController
