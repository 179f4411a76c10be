/*
 * Exposes two POST endpoints that sign lists of Base64 items in bulk: one takes precomputed hashes
 * plus a hash algorithm, the other takes raw data. Each handler validates and decodes the JSON
 * body and puts a key store password or temporary parameters on the ticket's context. It then
 * submits a bulk task through the task manager, blocks on the task's Future, and returns the
 * results as a JSON array of Base64 strings. Once the task call has been attempted, a finally
 * block clears those credentials from the context.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.x509.rest.common.core.EKeyStoreType;
import com.lorrivel.x509.rest.common.core.IKeyStoreSpecification;
import com.lorrivel.x509.rest.common.core.task.EHashAlgorithm;
import com.lorrivel.x509.rest.common.core.task.ITaskManager;
import com.lorrivel.x509.rest.common.core.ticket.ITicket;
import com.lorrivel.x509.rest.common.core.ticket.ITicketContext;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.task.EsCreateForDataBulkTask;
import com.lorrivel.x509.rest.task.EsCreateForHashBulkTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.process.internal.RequestScoped;

@Path("/{v:ticket|context}/{uuid}/ds")
@Produces({ "application/json;charset=utf-8" })
@RequestScoped
public class EsBulkController extends TicketAwareCtrl {
	
	// Submits the hash task and returns its Future without waiting; the caller decides when to
	// block on it.
	protected Future<List<byte[]>> getEsCreateForHashBulkFuture(
			final ITicketContext aTicketContext,
			final List<byte[]> aHashesToSign, final EHashAlgorithm aHashAlgorithm) {

		ITaskManager lTaskManager = ServiceManager.getTaskManager();
		Future<List<byte[]>> lEsForHashListFuture = lTaskManager
				.submitServiceTask(new EsCreateForHashBulkTask(aTicketContext,
						aHashesToSign, aHashAlgorithm));

		return lEsForHashListFuture;
	}

	// Counterpart for raw data: only the context and the decoded byte arrays go to the task, with
	// no algorithm, and the Future is returned unresolved.
	protected Future<List<byte[]>> getEsCreateForDataBulkFuture(
			final ITicketContext aTicketContext, final List<byte[]> aDataToSign) {

		ITaskManager lTaskManager = ServiceManager.getTaskManager();
		Future<List<byte[]>> lEsForDataListFuture = lTaskManager
				.submitServiceTask(new EsCreateForDataBulkTask(aTicketContext, aDataToSign));

		return lEsForDataListFuture;
	}

	@POST
	@Path("creator/hash.bulk")
	@Consumes("application/json")
	@CacheHeader
	public Response createEs4Hash(Map<String, Object> aObj) {
		// A missing body becomes an empty map, so the lookups below work on a map rather than on
		// null.
		aObj = ((aObj == null) ? Collections.emptyMap() : aObj);
		String lMessage = ResourceHelper.getInstance().getLocalizedString(
				DsController.class, "requestToCreateDs");
		logger.info(getLogMessage(lMessage));
		checkModelAndTmServiceState();

		String hashesToSignField = "hashesToSign";
		String hashAlgorithmField = "hashAlgorithm";
		String keyStorePasswordField = "keyStorePassword";
		this.checkParametersPresenceInJson(aObj,
				Arrays.asList(new String[] { hashesToSignField, hashAlgorithmField }));

		List<String> hashesToSignList;
		try {
			// The cast checks only that the value is an ArrayList; a JSON string or object here
			// throws ClassCastException, which is answered with 400 Bad Request and a message
			// naming the field. Element types are not checked by this cast.
			hashesToSignList = (ArrayList<String>) aObj.get(hashesToSignField);
		} catch (Exception aE) {
			lMessage = "Невірний формат даних в полі " + hashesToSignField + ". Очікується масив Base64 рядків з хешами для підпису.";
			logger.error(getLogMessage(lMessage), aE);
			return ResponseHelper.builder(lMessage)
					.failureCause(Util.getExceptionMessage(aE))
					.status(Response.Status.BAD_REQUEST).build();
		}
		// Each Base64 string becomes one byte array at the same index, so the i-th decoded hash
		// corresponds to the i-th entry of the request array.
		List<byte[]> hashesToSign = hashesToSignList.stream()
				.map(this::extractBase64Data)
				.collect(Collectors.toList());
		// EHashAlgorithm::valueOf accepts only an exact enum constant name, case included.
		EHashAlgorithm hashAlgorithm = this.transformFieldValue(hashAlgorithmField,
				(String)aObj.get(hashAlgorithmField),
				EHashAlgorithm::valueOf);

		ITicket ticket = getTicket();
		IKeyStoreSpecification ksSpec = ticket.getContext().getKeyStoreSpecification();
		// задание паролей, как указано в запросе
		if (ksSpec.getKeyStoreType() == EKeyStoreType.CONVENTIONAL) {
			// Conventional key stores take only a password, which defaults to an empty string when
			// keyStorePassword is absent from the body.
			ticket.getContext().setKeyStorePassword((String)aObj.getOrDefault(keyStorePasswordField, ""));
		} else {
			// For every other key store type, the whole request map, hash fields included, is
			// passed as temporary parameters.
			ksSpec.setTemporaryParameters(aObj);
		}
		// Credentials are set just before this try, so the finally resets both the temporary
		// parameters and the password whichever branch set them. It does so even if task
		// submission throws. A parsing failure above returns before any credentials are set.
		try {
			Future<List<byte[]>> f = getEsCreateForHashBulkFuture(ticket.getContext(),
					hashesToSign,
					hashAlgorithm);
			try {
				// get() blocks the request thread until the bulk task ends; each returned byte
				// array is Base64-encoded in list order, so a result of two arrays becomes a
				// two-element JSON string array.
				String[] signatures = f.get()
						.stream()
						.map(v -> Base64.getEncoder().encodeToString(v))
						.toArray(String[]::new);
				return Response
						.status(Response.Status.OK)
						.type(MediaType.APPLICATION_JSON_TYPE)
						.entity(signatures)
						.build();
			} catch (Exception aE) {
				lMessage = ResourceHelper.getInstance().getLocalizedString(
						DsController.class, "failureWhileCreateDs4HashSync");
				// An ExecutionException only wraps the task's failure, so its cause is what gets
				// logged and reported; any other exception, such as an interrupt during get(), is
				// reported as is.
				Exception e = (aE instanceof ExecutionException ? (Exception) aE
						.getCause() : aE);
				logger.error(getLogMessage(lMessage), e);
				return ResponseHelper.builder(lMessage)
						.failureCause(Util.getExceptionMessage(e))
						.status(Response.Status.INTERNAL_SERVER_ERROR).build();
			}
		} finally {
			// сброс установок паролей
			ticket.getContext().getKeyStoreSpecification().clearTemporaryParameters();
			ticket.getContext().setKeyStorePassword("");
		}
	}

	// Same flow as the hash endpoint, but with dataToSign as the single required field and no hash
	// algorithm.
	@POST
	@Path("creator/data.bulk")
	@Consumes("application/json")
	@CacheHeader
	public Response createEs4Data(Map<String, Object> aObj) {
		aObj = ((aObj == null) ? Collections.emptyMap() : aObj);
		String lMessage = ResourceHelper.getInstance().getLocalizedString(
				DsController.class, "requestToCreateDs");
		logger.info(getLogMessage(lMessage));
		checkModelAndTmServiceState();

		String dataToSignField = "dataToSign";
		String keyStorePasswordField = "keyStorePassword";
		this.checkParametersPresenceInJson(aObj,
				Collections.singletonList(dataToSignField));

		List<String> dataToSignList;
		try {
			// As with hashes, a dataToSign value that is not an ArrayList yields 400 Bad Request.
			dataToSignList = (ArrayList<String>) aObj.get(dataToSignField);
		} catch (Exception aE) {
			lMessage = "Невірний формат даних в полі " + dataToSignField + ". Очікується масив Base64 рядків з даними для підпису.";
			logger.error(getLogMessage(lMessage), aE);
			return ResponseHelper.builder(lMessage)
					.failureCause(Util.getExceptionMessage(aE))
					.status(Response.Status.BAD_REQUEST).build();
		}
		List<byte[]> dataToSign = dataToSignList.stream()
				.map(this::extractBase64Data)
				.collect(Collectors.toList());

		ITicket ticket = getTicket();
		IKeyStoreSpecification ksSpec = ticket.getContext().getKeyStoreSpecification();
		// задание паролей, как указано в запросе
		if (ksSpec.getKeyStoreType() == EKeyStoreType.CONVENTIONAL) {
			ticket.getContext().setKeyStorePassword((String)aObj.getOrDefault(keyStorePasswordField, ""));
		} else {
			ksSpec.setTemporaryParameters(aObj);
		}
		try {
			Future<List<byte[]>> f = getEsCreateForDataBulkFuture(getTicket().getContext(), dataToSign);
			try {
				String[] signatures = f.get()
						.stream()
						.map(v -> Base64.getEncoder().encodeToString(v))
						.toArray(String[]::new);
				return Response
						.status(Response.Status.OK)
						.type(MediaType.APPLICATION_JSON_TYPE)
						.entity(signatures)
						.build();
			} catch (Exception aE) {
				lMessage = ResourceHelper.getInstance().getLocalizedString(
						DsController.class, "failureWhileCreateDs4DataSync");
				Exception e = (aE instanceof ExecutionException ? (Exception) aE
						.getCause() : aE);
				logger.error(getLogMessage(lMessage), e);
				return ResponseHelper.builder(lMessage)
						.failureCause(Util.getExceptionMessage(e))
						.status(Response.Status.INTERNAL_SERVER_ERROR).build();
			}
		} finally {
			// сброс установок паролей
			ticket.getContext().getKeyStoreSpecification().clearTemporaryParameters();
			ticket.getContext().setKeyStorePassword("");
		}
	}
}
