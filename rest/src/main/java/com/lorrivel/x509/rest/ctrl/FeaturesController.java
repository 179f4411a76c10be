/*
 * Serves GET /features, reporting the application's features as a JSON object. It requires both
 * the model and the task manager to be STARTED, then runs a crypto-context feature task through
 * the task manager and waits for its result. The model turns that result into the final feature
 * set, and each feature is written out as its name mapped to true.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.EApplicationFeature;
import com.lorrivel.x509.rest.common.core.IModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.LoggerHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;

import javax.json.Json;
import javax.json.JsonObjectBuilder;
import javax.servlet.ServletContext;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/")
@Produces({ "application/json" })
public class FeaturesController {


	@GET
	@Path("/features")
	@CacheHeader
	public Response getFeatures(@Context ServletContext aServletContext,
								@Context HttpHeaders aHeaders) {
		IModel m= ServiceManager.getModel();
		ITaskManager tm= ServiceManager.getTaskManager();
		LoggerHelper.getLogger();

		String origin= aHeaders.getRequestHeader("Origin") == null ? "noname":
				aHeaders.getRequestHeader("Origin").toString();

		// check availability of services
		if (m.getState() != IService.EServiceState.STARTED)
			return ResponseHelper.getModelServiceUnavailable();
		// The model is checked first, so when both services are down the response reports the
		// model as unavailable.
		if (tm.getState() != IService.EServiceState.STARTED)
			return ResponseHelper.getTaskManagerServiceUnavailable();
		// The request thread waits on this Future below.
		Future<Set<? extends EApplicationFeature>> f=
				tm.submitServiceTask(new CryptoContextFeaturesServiceTask());
		Set<? extends EApplicationFeature> cryptoContextFeatures;
		try {
			cryptoContextFeatures= f.get();
		} catch (Exception e) {
			// отсутствие фич контекста на результат в целом не влияет
			cryptoContextFeatures= new HashSet<EApplicationFeature>();
		}
		JsonObjectBuilder job= Json.createObjectBuilder();
		Set<? extends EApplicationFeature> features= m.getApplicationFeatures(
				cryptoContextFeatures);
		// Only features in the set appear as keys, each with the value true; for a set of two
		// constants the body is an object with their toString names as its two keys.
		for (EApplicationFeature opt: features)
			job.add(opt.toString(), true);
		return Response.status(Response.Status.OK)
					.entity(job.build())
					.type(MediaType.APPLICATION_JSON_TYPE)
					.build();
	}
}
