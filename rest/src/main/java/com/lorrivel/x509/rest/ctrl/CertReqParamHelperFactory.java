/*
 * Builds and caches, in static fields, the certificate profiles that clients may request. The
 * template is loaded from the classpath resource the model names. A profile is kept only if it has
 * a request-parameters descriptor and is allowed by the model's list of available profiles. Both
 * entry points are synchronized and load lazily, so the shared maps and the array are built once
 * and are never read while partly filled. getHelper returns a DefinedCertReqParameterHelper for a
 * known profile, and an UndefinedCertRegParamHelper otherwise.
 */
package com.lorrivel.x509.rest.ctrl;

import com.lorrivel.ccx509.CCX509InvalidFormatException;
import com.lorrivel.ccx509.gen.CertificateProfile;
import com.lorrivel.ccx509.gen.CertificateTemplate;
import com.lorrivel.ccx509.gen.CertificateTemplateLoader;
import com.lorrivel.x509.rest.common.impl.ServiceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class CertReqParamHelperFactory {

	private static CertificateTemplate certificateTemplate;

	private static Map<String, CertificateProfile> certificateProfileMap = new HashMap<>();

	private static Map<String, JsonObject> jsonProfileMap = new HashMap<>();

	private static JsonArray jsonProfileArray;

	private static void initCertificateTemplate()
			throws IOException, CCX509InvalidFormatException, RuntimeException {

		// The maps are cleared first so that a reload does not keep profile ids from an earlier
		// template.
		certificateProfileMap.clear();
		jsonProfileMap.clear();

		String profileFileName = ServiceManager.getModel().getKeysProfileFileName().orElse("");
		Optional<String> availableProfiles = ServiceManager.getModel().getAvailableKeysProfiles();

		InputStream is = CertReqParamHelperFactory.class.getClassLoader().getResourceAsStream(profileFileName);
		certificateTemplate = CertificateTemplateLoader.load(is);

		JsonArrayBuilder jab = Json.createArrayBuilder();

		for (CertificateProfile p : certificateTemplate.getProfiles()) {
			String s = p.getRequestParametersDescriptor();
			if (s != null) {
				// When no list of available profiles is present, every profile with a descriptor
				// is kept. Otherwise the test is a String.contains substring check: with
				// "rsa2048,ec256", both the "rsa2048" and "ec256" profiles pass.
				if (!availableProfiles.isPresent() || availableProfiles.get().contains(p.getId())) {
					certificateProfileMap.put(p.getId(), p);
					StringReader sr = new StringReader(s);
					JsonReader jr = Json.createReader(sr);
					JsonObject jobj = jr.readObject();
					// Only the first value of the descriptor object is kept. For {"profA": {...}},
					// the inner object is stored and added to the array. A descriptor that is an
					// empty object puts the profile in certificateProfileMap but not in
					// jsonProfileMap.
					jobj.values().stream().findFirst().ifPresent(v -> {
						jsonProfileMap.put(p.getId(), (JsonObject) v);
						jab.add(v);
					});
				}
			}
		}

		jsonProfileArray = jab.build();

	}

	/**
	 * Returns the request parameter helper for the given certificate profile.
	 */
	static synchronized ICertificateRequestParameterHelper getHelper(String aProfileId, JsonObject aSource)
			throws IOException, CCX509InvalidFormatException {

		if (certificateTemplate == null) {
			initCertificateTemplate();
		}

		// The profile must be present in both maps, so a profile whose descriptor was an empty
		// object still gets the undefined helper.
		if (!(certificateProfileMap.containsKey(aProfileId) && jsonProfileMap.containsKey(aProfileId))) {
			return new UndefinedCertRegParamHelper();
		}

		return new DefinedCertReqParameterHelper(aSource, jsonProfileMap.get(aProfileId),
				certificateTemplate, certificateProfileMap.get(aProfileId));
	}

	static synchronized JsonArray getCertificateProfiles() throws IOException, CCX509InvalidFormatException, RuntimeException {

		// This method reloads when the array is null as well as when the template is null, whereas
		// getHelper checks only the template.
		if (certificateTemplate == null || jsonProfileArray == null) {
			initCertificateTemplate();
		}

		if (jsonProfileArray == null) {
			return Json.createArrayBuilder().build();
		}

		return jsonProfileArray;
	}

}
