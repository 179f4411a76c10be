/*
 * Serves the profiles a page may choose from and generates new keys for one of them. generateKeys
 * keeps a fixed order: the model must be started, then the profile helper must form a parameter
 * set from the request's fields, then the model's keys-generation requester must return a
 * container path and password, and only then are keys generated into that container. Each stage
 * has its own answer: the model-unavailable response, 400 with the helper's failure causes, 403 on
 * cancel, 500 on a generation error, or 200 with every certification request Base64-encoded.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509CertificationRequestInfo;
import com.lorrivel.ccx509.gen.CertificateRequestParameters;
import com.lorrivel.ccx509.gen.InitialKeyGenerator;
import com.lorrivel.ccx509.gen.NewKeyType;
import com.lorrivel.x509.rest.common.core.IPcsModel;
import com.lorrivel.x509.rest.common.core.IService;
import com.lorrivel.x509.rest.common.impl.ServiceManager;
import com.lorrivel.x509.rest.common.impl.ctrl.CacheHeader;
import com.lorrivel.x509.rest.common.impl.ctrl.JerseyContextAwareCtrl;
import com.lorrivel.x509.rest.common.impl.ctrl.ResponseHelper;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.common.impl.util.Util;
import com.lorrivel.x509.rest.common.impl.util.X509CryptoContainerHelper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import javafx.util.Pair;

/**
 * New keys by a profile of the certificate template (the setting profileFileName): the user
 * names the new key container and its password in the agent's window, and the page gets the
 * certification requests to hand to its CA.
 */
@Path("/keyGenerator")
@Produces("application/json;charset=utf-8")
public class KeyGeneratorController extends JerseyContextAwareCtrl {

    /**
     * The profiles a page may ask for: the request parameter descriptor of each.
     */
    @GET
    @Path("/profiles")
    @CacheHeader
    public Response getProfiles() throws Exception {
        // The list comes from CertReqParamHelperFactory alone; unlike generateKeys, no model state
        // is checked.
        return Response.ok(CertReqParamHelperFactory.getCertificateProfiles()).build();
    }

    /**
     * {"PROFILE_ID": ..., "NEW_KEY_TYPE": SIGNATURE|AGREEMENT|SIGNATURE_AND_AGREEMENT (the
     * default), and the profile's fields}: {"certificationRequests": [Base64 PKCS#10, ...]}.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response generateKeys(JsonObject aObj) throws Exception {
        // The cast is needed because the keys-generation requester used below is reached only
        // through IPcsModel.
        IPcsModel m = (IPcsModel) ServiceManager.getModel();
        if (m.getState() != IService.EServiceState.STARTED) {
            return ResponseHelper.getModelServiceUnavailable();
        }
        // A missing PROFILE_ID is passed on as the empty string, and the helper gets the whole
        // request so it can read the profile's own fields from it.
        ICertificateRequestParameterHelper helper = CertReqParamHelperFactory.getHelper(
                aObj.getString(ICertificateRequestParameterHelper.PROFILE_ID, ""), aObj);
        // Empty when a field is missing or wrong; the test that posts a profile without
        // COMMON_NAME gets 400 with COMMON_NAME as its cause.
        Optional<CertificateRequestParameters> parameters = helper.formParameterSet();
        if (!parameters.isPresent()) {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyGeneratorController.class, "wrongRequestParameters");
            logger.warn(lMessage + ": " + String.join("; ", helper.getFailureData()));
            return ResponseHelper.builder(lMessage).failureCauses(new ArrayList<>(helper.getFailureData()))
                    .status(Response.Status.BAD_REQUEST).build();
        }
        // Without NEW_KEY_TYPE the default is SIGNATURE_AND_AGREEMENT; a value naming no constant
        // makes valueOf throw IllegalArgumentException, which this method does not catch.
        NewKeyType newKeyType = NewKeyType.valueOf(aObj.getString(ICertificateRequestParameterHelper.NEW_KEY_TYPE,
                NewKeyType.SIGNATURE_AND_AGREEMENT.name()));
        // The Pair's key is the container path and its value the password, as read below; the HTTP
        // request waits here until the user answers, and an empty result means the dialog was
        // cancelled.
        Optional<Pair<String, String>> container = m.getKeysGenerationRequester().apply(new IPcsModel.IKeysGenerationData() {
        });
        if (!container.isPresent()) {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyGeneratorController.class, "keysGenerationCancelled");
            logger.warn(lMessage);
            return ResponseHelper.builder(lMessage).status(Response.Status.FORBIDDEN).build();
        }
        JsonArrayBuilder requests = Json.createArrayBuilder();
        try {
            // The same password opens the container as characters and is handed to the generator
            // as a string.
            String password = container.get().getValue();
            // One request comes back per generated key: the tests get two for the default type and
            // one for SIGNATURE.
            for (CCX509CertificationRequestInfo r : InitialKeyGenerator.generate(newKeyType,
                    X509CryptoContainerHelper.getKeyContainerIO(container.get().getKey(), password.toCharArray()), password, parameters.get())) {
                requests.add(Base64.getEncoder().encodeToString(r.get_bytes()));
            }
        } catch (Exception e) {
            String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyGeneratorController.class, "failureWhileKeysGeneration");
            logger.error(lMessage, e);
            return ResponseHelper.builder(lMessage).failureCause(Util.getExceptionMessage(e))
                    .status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        String lMessage = ResourceHelper.getInstance().getLocalizedString(KeyGeneratorController.class, "keysGenerated");
        logger.info(lMessage);
        return Response.ok(Json.createObjectBuilder().add("message", lMessage).add("certificationRequests", requests).build()).build();
    }
}
