/*
 * Drives a running SJWSA instance over HTTP, as a web page would, and checks its replies against
 * the server's own localized messages. The class-level setup starts the service and opens the
 * user's key session once, and the teardown closes it. The private helpers build tickets, upload
 * data and signatures, set options, start asynchronous tasks and poll them until they stop
 * answering 202. Each test drives one area: key login, the certificate, ticket data, signatures,
 * timestamps, access tokens and service uptime. Any test that ends the session logs in again
 * before it returns, so tests can run in any order.
 */
package com.lorrivel.sjwsa.ui;

import static com.lorrivel.sjwsa.ui.RunningSjwsa.call;
import static com.lorrivel.sjwsa.ui.RunningSjwsa.get;
import static com.lorrivel.sjwsa.ui.RunningSjwsa.json;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrivel.ccx509.core.certs.CCX509Certificate;
import com.lorrivel.sjwsa.ui.RunningSjwsa.Answer;
import com.lorrivel.x509.rest.common.impl.ctrl.TicketAwareCtrl;
import com.lorrivel.x509.rest.common.impl.util.ResourceHelper;
import com.lorrivel.x509.rest.ctrl.AccessTokenController;
import com.lorrivel.x509.rest.ctrl.PersonalKeysController;
import com.lorrivel.x509.rest.ctrl.SjwsaServiceController;
import com.lorrivel.x509.rest.ctrl.TicketController;
import com.lorrivel.x509.rest.ctrl.TsController;
import com.lorrivel.x509.rest.task.DSCreateTask;
import com.lorrivel.x509.rest.task.DSVerifyTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The REST jobs of SJWSA with the user's key, called as a web page calls them, each from App.main
 * (RunningSjwsa): each test begins and ends in the key session of the user's container.
 */
class RestJobsTest {

    /**
     * Fixed UTF-8 text that is signed and timestamped; the tests compare it with a different text
     * to show that a signature or timestamp is bound to these exact bytes.
     */
    private static final byte[] DATA = "Дані для підпису".getBytes(UTF_8);

    /**
     * The service must be started before logging in, because login is itself a REST call to it.
     */
    @BeforeAll
    static void logIn() throws Exception {
        RunningSjwsa.start();
        RunningSjwsa.logIn();
    }

    @AfterAll
    static void logOut() throws Exception {
        RunningSjwsa.logOut();
    }

    /**
     * Builds the exact message the server sends, from the same resource bundle and with the same
     * format arguments, so assertions compare whole strings rather than status codes alone.
     */
    private static String text(Class<?> aClass, String aKey, Object... aArgs) {
        return String.format(ResourceHelper.getInstance().getLocalizedString(aClass, aKey), aArgs);
    }

    private static String base64(byte[] aData) {
        return Base64.getEncoder().encodeToString(aData);
    }

    /**
     * Wraps bytes as {"base64Data": ...}, the JSON form accepted for ticket data, signatures and
     * timestamps.
     */
    private static JsonObject base64Json(byte[] aData) {
        return Json.createObjectBuilder().add("base64Data", base64(aData)).build();
    }

    /**
     * The features list has the DS_CREATE_OPT key only while a key session is open, as the login
     * and uptime tests rely on.
     */
    private static boolean canSign() throws Exception {
        return get("/features").json().containsKey("DS_CREATE_OPT");
    }

    /**
     * POST with no content type and no body; the reply carries the new ticket's UUID.
     */
    private static String newTicket() throws Exception {
        return call("POST", "/ticket", null, null).json().getString("ticketUuid");
    }

    /** A ticket with aOptions and, when given, data and a signature. */
    private static String ticket(byte[] aData, byte[] aSignature, Map<String, String> aOptions) throws Exception {
        // Data goes up as raw octet-stream and the signature as base64 JSON to /ds/data; a null
        // argument skips that upload.
        String t = newTicket();
        if (aData != null) {
            assertEquals(200, call("POST", "/ticket/" + t + "/data", "application/octet-stream", aData).status());
        }
        if (aSignature != null) {
            assertEquals(200, json("POST", "/ticket/" + t + "/ds/data", base64Json(aSignature)).status());
        }
        // The raw Map cast is needed because createObjectBuilder takes Map<String, Object>, not
        // Map<String, String>. The options are always PUT, even when the map is empty, and each
        // PUT must answer 200.
        assertEquals(200, json("PUT", "/ticket/" + t + "/option", Json.createObjectBuilder((Map) aOptions).build()).status());
        return t;
    }

    /** POST of a task, then its result once it is no longer queued or running (202). */
    private static Answer run(String aTicket, String aTask, JsonObject aParameters) throws Exception {
        // The task POST only queues the job; its outcome comes from polling the same path with
        // GET.
        assertEquals(200, json("POST", "/ticket/" + aTicket + aTask, aParameters).status());
        Answer[] result = new Answer[1];
        // A one-element array holds the last answer, because the lambda can only capture
        // effectively final variables. Polling stops at the first status other than 202, within
        // the limit of 60 passed to await.
        RunningSjwsa.await(aTask, 60, () -> (result[0] = get("/ticket/" + aTicket + aTask)).status() != 202);
        return result[0];
    }

    private static byte[] sign(String aTicket, String aAccessToken) throws Exception {
        // The access token authorizes the signing; each call spends one of its uses.
        Answer created = run(aTicket, "/ds/creator", Json.createObjectBuilder().add("accessTokenUuid", aAccessToken).build());
        // The reply body is the failure message, so a failed signing shows the server's reason.
        assertEquals(200, created.status(), new String(created.body(), UTF_8));
        // The signature is read from the base64Data view of the creator result and decoded back to
        // bytes.
        return Base64.getDecoder().decode(get("/ticket/" + aTicket + "/ds/creator/base64Data").json().getString("base64Data"));
    }

    private static String accessToken(int aUses) throws Exception {
        return RunningSjwsa.accessToken(aUses, true).json().getString("accessTokenUuid");
    }

    private static JsonObject verify(String aTicket) throws Exception {
        // Verification takes no parameters; what it checks comes from the ticket's data, signature
        // and options.
        return run(aTicket, "/ds/verifier", JsonObject.EMPTY_JSON_OBJECT).json();
    }

    private static JsonObject tsVerify(String aTicket, byte[] aTimestamp) throws Exception {
        // Timestamp verification answers directly, without polling, and checks the timestamp
        // against the data the ticket holds at that moment.
        return json("POST", "/ticket/" + aTicket + "/ts/verifier", base64Json(aTimestamp)).json();
    }

    @Test
    void personalKeysSessionOpensTheContainerWithItsPasswordForAKnownCaAndEndsOnDelete() throws Exception {
        // Ends the session that the setup opened, so the failing logins below start with no key
        // loaded.
        RunningSjwsa.logOut();
        assertFalse(canSign());

        String notStarted = text(PersonalKeysController.class, "requestToStartUsingPersonalKeysHasntBeenPerformed");
        // A wrong password fails with 500; the message says the key session never started, and the
        // first failure cause names the crypto context.
        Answer wrongPassword = RunningSjwsa.logIn("wrong password", RunningSjwsa.CA_ID);
        assertEquals(500, wrongPassword.status());
        assertEquals(notStarted, wrongPassword.json().getString("message"));
        assertEquals(text(PersonalKeysController.class, "cantCreateCryptoContext"),
                wrongPassword.json().getJsonArray("failureCauses").getString(0));
        // An unknown CA identifier gives a different 500, whose failureCause names that
        // identifier.
        Answer unknownCa = RunningSjwsa.logIn("stand-in", "unknown");
        assertEquals(500, unknownCa.status());
        assertEquals(text(PersonalKeysController.class, "wrongCaIdentifier", "unknown"), unknownCa.json().getString("failureCause"));
        assertFalse(canSign());

        // Opens the session again so that other tests and the final logout find it open.
        RunningSjwsa.logIn();
        assertTrue(canSign());
    }

    @Test
    void certificateOfTheLoggedInKey() throws Exception {
        JsonObject info = get("/certificate/info/signature").json();
        assertEquals(RunningSjwsa.USER, info.getJsonObject("ownerCertificateInfo").getJsonObject("value")
                .getJsonObject("ownerFullName").getString("value"));
        CCX509Certificate certificate = CCX509Certificate.getInstance(new ByteArrayInputStream(
                Base64.getDecoder().decode(get("/certificate/base64/signature").json().getString("base64Data"))));
        // The serial number in the info is uppercase hexadecimal, so the certificate's BigInteger
        // is formatted with radix 16 and upper case to compare.
        assertEquals(info.getJsonObject("certificateSerialNumber").getString("value"),
                certificate.getSerialNumber().toString(16).toUpperCase());
        assertEquals(RunningSjwsa.ca.caCertificate().getSubjectX500Principal(), certificate.getIssuerX500Principal());
    }

    @Test
    void ticketTakesDataInEachFormItsMetadataAndOptionsAndEndsOnDelete() throws Exception {
        String t = newTicket();
        String path = "/ticket/" + t;
        // Metadata is refused while the ticket holds no data; the same PUT succeeds further down,
        // once data is present.
        assertEquals(200, get(path).status());
        String uploaded = text(TicketController.class, "sessionDataSuccessFullyUpload");
        assertEquals(text(TicketController.class, "noSessionDataBeforeUploadMetadata"),
                json("PUT", path + "/metadata", Json.createObjectBuilder().add("metaData", "ca.cer").build()).json().getString("message"));

        // The CA's certificate: from a URL of this machine, and in the other forms; a timestamp of
        // it verifies against the data of each upload.
        byte[] data = RunningSjwsa.ca.caCertificate().getEncoded();
        // Uploads the CA certificate as base64 JSON, the first of the four upload forms.
        assertEquals(uploaded, json("POST", path + "/data", base64Json(data)).json().getString("message"));
        // An empty text/plain POST timestamps the data the ticket holds now, the certificate; the
        // raw token is then read from /ts/creator/data.
        assertEquals(200, call("POST", path + "/ts/creator", "text/plain", new byte[0]).status());
        byte[] timestamp = call("GET", path + "/ts/creator/data", null, null).body();
        // Hand-built multipart body with boundary "part", whose field must be named
        // uploadTicketData.
        ByteArrayOutputStream multipart = new ByteArrayOutputStream();
        multipart.write(("--part\r\nContent-Disposition: form-data; name=\"uploadTicketData\"; filename=\"ca.cer\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
        multipart.write(data);
        multipart.write("\r\n--part--\r\n".getBytes(UTF_8));
        List<Callable<Answer>> uploads = List.of(
            () -> json("POST", path + "/data", Json.createObjectBuilder().add("url", RunningSjwsa.ca.caCertificateUrl()).build()),
            () -> call("POST", path + "/data", "multipart/form-data; boundary=part", multipart.toByteArray()),
            () -> call("POST", path + "/data", "application/octet-stream", data));
        // Before each upload, DATA replaces the ticket's data, so the timestamp verifies only if
        // that upload really put the certificate back. Uploads run in order: URL, multipart,
        // octet-stream.
        for (Callable<Answer> upload : uploads) {
            call("POST", path + "/data", "application/octet-stream", DATA);
            assertEquals(uploaded, upload.call().json().getString("message"));
            assertTrue(tsVerify(t, timestamp).getBoolean("isValid"));
        }

        // Text that is not valid Base64 is rejected with 400 and its own message.
        Answer notBase64 = json("POST", path + "/data", Json.createObjectBuilder().add("base64Data", "%%%").build());
        assertEquals(400, notBase64.status());
        assertEquals(text(TicketController.class, "wrongParameterUploadBase64Data"), notBase64.json().getString("message"));
        // The same multipart body with the field renamed to "file" fails, and the message names
        // the missing uploadTicketData parameter.
        Answer otherField = call("POST", path + "/data", "multipart/form-data; boundary=part",
                new String(multipart.toByteArray(), UTF_8).replace("uploadTicketData", "file").getBytes(UTF_8));
        assertEquals(text(TicketController.class, "noParameterInRequest", "uploadTicketData"), otherField.json().getString("message"));
        assertEquals(200, json("PUT", path + "/metadata", Json.createObjectBuilder().add("metaData", "ca.cer").build()).status());
        Answer badMetadata = json("PUT", path + "/metadata", Json.createObjectBuilder().add("metaData", 1).build());
        assertEquals(text(TicketController.class, "wrongParameterFormatMetadata"), badMetadata.json().getString("message"));

        // The reply lists only the options it set: signatureType comes back in upper case, and
        // dataTsVerifyOption with the value "sometimes" is absent.
        JsonObject options = json("PUT", path + "/option", Json.createObjectBuilder().add("signatureType", "detached")
                .add("embedSignatureTs", "true").add("dataTsVerifyOption", "sometimes").build()).json();
        assertEquals(Json.createObjectBuilder().add("signatureType", "DETACHED").add("embedSignatureTs", "true").build(),
                options.getJsonObject("settedOptions"));

        // After DELETE the ticket answers 410 on GET; a second DELETE gives 404 with the ticket's
        // UUID in the message.
        assertEquals(text(TicketController.class, "sessionDeleted"), call("DELETE", path, null, null).json().getString("message"));
        assertEquals(410, get(path).status());
        Answer deletedAgain = call("DELETE", path, null, null);
        assertEquals(404, deletedAgain.status());
        assertEquals(text(TicketAwareCtrl.class, "sessionNotFound", t), deletedAgain.json().getString("message"));
    }

    @Test
    void signaturesAttachedAndDetachedVerifyInOtherTicketsAndAreModified() throws Exception {
        // Three uses, one for each of the three sign calls in this test; the modifier runs do not
        // take a token.
        String token = accessToken(3);
        byte[] attached = sign(ticket(DATA, null, Map.of()), token);
        // An attached signature holds its data, so the verifying ticket gets only the signature.
        JsonObject verified = verify(ticket(null, attached, Map.of()));
        assertTrue(verified.getJsonArray("verifyResults").getJsonObject(0).getBoolean("isValid"));
        assertEquals(RunningSjwsa.USER, verified.getJsonArray("verifyResults").getJsonObject(0)
                .getJsonObject("signerCertificateInfo").getJsonObject("ownerCertificateInfo").getJsonObject("value")
                .getJsonObject("ownerFullName").getString("value"));

        Map<String, String> detached = Map.of("signatureType", "detached");
        byte[] detachedSignature = sign(ticket(DATA, null, detached), token);
        // A detached signature needs the data beside it; with a different text the digests differ
        // and verification fails with that cause.
        assertTrue(verify(ticket(DATA, detachedSignature, detached)).getJsonArray("verifyResults").getJsonObject(0).getBoolean("isValid"));
        JsonObject otherData = verify(ticket("Інші дані".getBytes(UTF_8), detachedSignature, detached));
        assertFalse(otherData.getJsonArray("verifyResults").getJsonObject(0).getBoolean("isValid"));
        assertEquals(text(DSVerifyTask.class, "signatureDigestNotEqualDataDigest"),
                otherData.getJsonArray("verifyResults").getJsonObject(0).getString("failureCause"));

        // A second signer, and a signature timestamp added by modification (CAdES-T).
        byte[] twoSigners = sign(ticket(null, attached, Map.of("dataToSignQualifier", "already_signed", "duplicateSign", "true")), token);
        assertEquals(2, verify(ticket(null, twoSigners, Map.of())).getJsonArray("verifyResults").size());
        // Modifying with CAdES_BES and detached takes the data out; both signatures must still
        // verify once DATA is supplied beside them.
        String detach = ticket(null, twoSigners, Map.of("cadesType", "CAdES_BES", "signatureType", "detached"));
        assertEquals(200, run(detach, "/ds/modifier", JsonObject.EMPTY_JSON_OBJECT).status());
        assertEquals(2, verify(ticket(DATA, call("GET", "/ticket/" + detach + "/ds/modifier/data", null, null).body(), Map.of("signatureType", "detached")))
                .getJsonArray("verifyResults").stream().filter(r -> r.asJsonObject().getBoolean("isValid")).count());
        // Modifying to CAdES_T adds a signature timestamp, so the result reports the format moving
        // from CADES_BES to CADES_T.
        String modify = ticket(null, attached, Map.of("cadesType", "CAdES_T"));
        JsonObject modified = run(modify, "/ds/modifier", JsonObject.EMPTY_JSON_OBJECT).json().getJsonArray("verifyResults").getJsonObject(0);
        assertEquals("CADES_BES", modified.getString("previousSignatureFormat"));
        assertEquals("CADES_T", modified.getString("currentSignatureFormat"));
        byte[] withTimestamp = call("GET", "/ticket/" + modify + "/ds/modifier/data", null, null).body();
        // With verify_or_fail_if_not_present the timestamp must exist and be valid; its result is
        // the first entry of signatureTsVerifyResult.
        JsonObject timestamped = verify(ticket(null, withTimestamp, Map.of("signatureTsVerifyOption", "verify_or_fail_if_not_present")));
        assertTrue(timestamped.getJsonArray("verifyResults").getJsonObject(0).getJsonArray("signatureTsVerifyResult").getJsonObject(0).getBoolean("isValid"));
    }

    @Test
    void timestampsOfTheDataAndInsideSignatures() throws Exception {
        String t = newTicket();
        // Timestamping a ticket with no data fails with 500 and the noDataForTs cause.
        Answer noData = call("POST", "/ticket/" + t + "/ts/creator", "text/plain", new byte[0]);
        assertEquals(500, noData.status());
        assertEquals(text(TsController.class, "noDataForTs"), noData.json().getString("failureCause"));
        call("POST", "/ticket/" + t + "/data", "application/octet-stream", DATA);
        assertEquals(text(TsController.class, "tsCreated"), call("POST", "/ticket/" + t + "/ts/creator", "text/plain", new byte[0]).json().getString("message"));
        // The base64Data view and the raw data view of the same timestamp must hold identical
        // bytes.
        byte[] timestamp = Base64.getDecoder().decode(get("/ticket/" + t + "/ts/creator/base64Data").json().getString("base64Data"));
        assertArrayEquals(timestamp, get("/ticket/" + t + "/ts/creator/data").body());
        assertTrue(tsVerify(t, timestamp).getBoolean("isValid"));
        // Replacing the ticket's data makes the same timestamp invalid, with the tsInvalid
        // message.
        call("POST", "/ticket/" + t + "/data", "application/octet-stream", "Інші дані".getBytes(UTF_8));
        JsonObject otherData = tsVerify(t, timestamp);
        assertFalse(otherData.getBoolean("isValid"));
        assertEquals(text(TsController.class, "tsInvalid"), otherData.getString("message"));

        // One use is enough for a single signing. Both options embed timestamps, one over the data
        // and one over the signature, checked separately below.
        byte[] signature = sign(ticket(DATA, null, Map.of("embedSignatureTs", "true", "embedDataTs", "true")), accessToken(1));
        JsonObject verified = verify(ticket(null, signature, Map.of("signatureTsVerifyOption", "verify_or_fail_if_not_present",
                "dataTsVerifyOption", "verify_or_fail_if_not_present"))).getJsonArray("verifyResults").getJsonObject(0);
        assertTrue(verified.getBoolean("isValid"));
        assertTrue(verified.getJsonObject("contentTsVerifyResult").getBoolean("isValid"));
        assertTrue(verified.getJsonArray("signatureTsVerifyResult").getJsonObject(0).getBoolean("isValid"));
    }

    @Test
    void accessTokenIsGivenWhenTheUserApprovesAndLastsItsUses() throws Exception {
        // When the user refuses the request, the server answers 403 with the rejection message.
        Answer refused = RunningSjwsa.accessToken(1, false);
        assertEquals(403, refused.status());
        assertEquals(text(AccessTokenController.class, "requestToUseDsRejected"), refused.json().getString("message"));
        // A request without the number of uses is a 400 format error.
        Answer noNumber = json("POST", "/accessToken", JsonObject.EMPTY_JSON_OBJECT);
        assertEquals(400, noNumber.status());
        assertEquals(text(AccessTokenController.class, "wrongParameterFormatAccessToken"), noNumber.json().getString("message"));

        Answer approved = RunningSjwsa.accessToken(1, true);
        assertEquals(200, approved.status());
        String token = approved.json().getString("accessTokenUuid");
        String t = ticket(DATA, null, Map.of());
        sign(t, token);
        // The single use went to the sign call above, so a second signing with the same token
        // fails with noAccessToken.
        Answer spent = run(t, "/ds/creator", Json.createObjectBuilder().add("accessTokenUuid", token).build());
        assertEquals(500, spent.status());
        assertEquals(text(DSCreateTask.class, "noAccessToken"), spent.json().getString("failureCause"));
    }

    @Test
    void serviceUptimeEndsTheKeySessionWhenItRunsOut() throws Exception {
        try {
            // The service answers a requested uptime of 10 with 30 in settedOptions, so the
            // session is expected to end within the wait below.
            JsonObject set = json("PUT", "/option", Json.createObjectBuilder().add("serviceUptime", "10").build()).json();
            assertEquals(text(SjwsaServiceController.class, "appOptionSetOk"), set.getString("message"));
            assertEquals("30", set.getJsonObject("settedOptions").getString("serviceUptime"));
            RunningSjwsa.await("the key session ends", 60, () -> !RunningSjwsa.loggedIn());
            assertFalse(canSign());
        } finally {
            json("PUT", "/option", Json.createObjectBuilder().add("serviceUptime", "900").build());
            RunningSjwsa.logIn();
        }
    }
}
