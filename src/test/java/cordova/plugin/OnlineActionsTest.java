/*
 * Runs the actions that call the token server through CordovaHost, with TokenServer listening on
 * port 443. The admin helper acts as the server's operator over HTTPS POSTs. Tests build on each
 * other: admin issues a token, activatedToken activates it by hand, and registerOnline sends the
 * seed. Only then are the push, unlock and transaction actions tried. Each effect is read back
 * with admin's info and status commands. LinkActionsTest reuses admin and activatedToken.
 */
package cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import standin.TokenServer;

/** The actions that talk to the token server, against its stand-in at https://tokens.example/igst. */
@RunWith(RobolectricTestRunner.class)
public class OnlineActionsTest {
    private CordovaHost host;

    @Before
    public void startPlugin() throws Exception {
        // Started here, not in @BeforeClass: the server's TLS must come from the providers that
        // Robolectric has installed by the time a test runs.
        TokenServer.start(443);
        // The host is created after the server, fresh for each test.
        host = new CordovaHost();
    }

    /** A POST to the stand-in's admin path, the bank's side: name, value, name, value... */
    static JSONObject admin(String... fields) throws Exception {
        // Fields are name/value pairs joined with '&'; only values are URL-encoded (UTF-8), and an
        // odd field count would index past the end.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://tokens.example/igst/admin").openConnection();
        // setDoOutput makes the request a POST carrying the form body.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // getInputStream sends the request and throws on an error status, so a failed admin
        // command fails the test; a success reply is parsed as JSON.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Issues a token at the stand-in and activates it by hand; returns the stand-in's reply. */
    static JSONObject activatedToken(CordovaHost host) throws Exception {
        // The registration password pass1234 is set on the token; the activate link carries it.
        JSONObject token = admin("cmd", "token", "regpw", "pass1234");
        String result = CordovaHost.describe(host.call("manualInputActivation", new JSONArray().put(new JSONObject()
                .put("serialNumber", token.getString("serialnumber"))
                .put("activationCode", token.getString("activationcode")).put("deviceId", "device-1")).toString()));
        assertTrue(result, result.startsWith("OK "));
        // The registration code from the plugin's reply is added to the server's reply for later
        // register commands.
        token.put("registrationcode", new JSONObject(result.substring(3)).getString("registrationCode"));
        return token;
    }

    /**
     * deviceIdChanged is sent as the JSON string "true" or "false", not as a boolean.
     */
    private String registerOnline(String deviceIdChanged) throws Exception {
        return CordovaHost.describe(host.call("registerOnline",
                "[{\"deviceId\":\"device-1\",\"deviceIdChanged\":\"" + deviceIdChanged + "\"}]"));
    }

    /**
     * Activates a new token and registers it online; returns its serial number.
     */
    private String registeredToken() throws Exception {
        String serial = activatedToken(host).getString("serialnumber");
        assertEquals("OK success", registerOnline("false"));
        return serial;
    }

    @Test
    public void quickOnlineActivationUsesTheActivateLink() throws Exception {
        JSONObject token = admin("cmd", "token", "regpw", "pass1234");
        String link = token.getString("activate");
        // A successful quick activation answers with the token's serial number.
        assertEquals("OK " + token.getString("serialnumber"), CordovaHost.describe(host.call("quickOnlineActivation",
                new JSONArray().put(new JSONObject().put("activationUrl", link).put("deviceId", "device-1")).toString())));
        assertEquals("OK Token is activated", CordovaHost.describe(host.call("checkIdentityExistOrNot", "[\"\"]")));

        // Changing the password in the link makes the server answer UNAUTHORIZED, which the plugin
        // passes on.
        String wrong = link.replace("regpwd=pass1234", "regpwd=wrong123");
        assertEquals("ERROR UNAUTHORIZED", CordovaHost.describe(host.call("quickOnlineActivation",
                new JSONArray().put(new JSONObject().put("activationUrl", wrong).put("deviceId", "device-1")).toString())));

        // A valid launch link of another kind.
        String qr = admin("cmd", "qr", "serialnumber", token.getString("serialnumber"), "securitycode", "4711-0815")
                .getString("link");
        // A QR activation link is a valid link but not a quick-activation one, so the plugin gives
        // its generic failure.
        assertEquals("ERROR Quick online activation failed", CordovaHost.describe(host.call("quickOnlineActivation",
                new JSONArray().put(new JSONObject().put("activationUrl", qr).put("deviceId", "device-1")).toString())));
    }

    @Test
    public void registerOnlineAnswersTheServersRefusal() throws Exception {
        // A token that the server never issued.
        assertTrue(CordovaHost.describe(host.call("manualInputActivation", "[{\"serialNumber\":\""
                + OfflineActionsTest.SERIAL + "\",\"activationCode\":\"" + OfflineActionsTest.ACTIVATION_CODE
                + "\",\"deviceId\":\"device-1\"}]")).startsWith("OK "));
        // The serial and code pass the plugin's local checks, so activation works, but the server
        // knows no such token and refuses registration.
        assertEquals("ERROR Unauthorized.", registerOnline("false"));
    }

    @Test
    public void registerOnlineGivesTheServerTheSeed() throws Exception {
        String serial = registeredToken();
        // After registration the server reports that it holds the seed.
        assertEquals(true, admin("cmd", "info", "serialnumber", serial).getBoolean("seedknown"));
        String challenge = host.call("generateUnlockChallenge", "[]").getStrMessage();
        // The server computes the unlock response from its copy of the seed; the plugin's
        // acceptance shows both hold the same seed.
        String response = admin("cmd", "unlock", "serialnumber", serial, "challenge", challenge).getString("response");
        assertEquals("OK true", CordovaHost.describe(host.call("validateUnlockResponse",
                "[{\"challenge\":\"" + challenge + "\",\"response\":\"" + response + "\"}]")));
        // Already registered and the device id unchanged: nothing to send, still a success.
        assertEquals("OK success", registerOnline("false"));
        // The enrolment count stays at 1 after the second registerOnline call.
        assertEquals(1, admin("cmd", "info", "serialnumber", serial).getInt("enrolls"));
    }

    @Test
    public void registerForPushNotifSendsThePushToken() throws Exception {
        String serial = registeredToken();
        // The push token is sent in one string argument; info shows it as the device id with
        // notification enabled as "1".
        assertEquals("OK success", CordovaHost.describe(host.call("registerForPushNotif", "[\"push-token-1\"]")));
        JSONObject info = admin("cmd", "info", "serialnumber", serial);
        assertEquals("push-token-1", info.getString("deviceid"));
        assertEquals("1", info.getString("notifyenabled"));
    }

    @Test
    public void pollFetchAndAuthenticateOnlineTransactions() throws Exception {
        String serial = registeredToken();
        // With no pending transactions the poll answers with an empty JSON array.
        assertEquals("OK []", CordovaHost.describe(host.call("pollPendingTransactions", "[\"\"]")));

        String first = admin("cmd", "txn", "serialnumber", serial, "summary", "Pay",
                "detail", "Amount:10.00").getString("txnid");
        // The poll message is a JSON array whose elements each carry a response object.
        JSONObject polled = new JSONArray(host.call("pollPendingTransactions", "[\"\"]").getMessage())
                .getJSONObject(0).getJSONObject("response");
        assertEquals(first, polled.getString("transactionId"));
        assertTrue(polled.getString("transactionDate").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // The detail "Amount:10.00" comes back split into a name and a value.
        assertEquals("Amount", polled.getJSONArray("detail").getJSONObject(0).getString("detail"));
        assertEquals("10.00", polled.getJSONArray("detail").getJSONObject(0).getString("value"));

        assertEquals("OK Transaction successfully confirmed", CordovaHost.describe(host.call("authenticateTransaction",
                "[{\"transactionId\":\"" + first + "\",\"userAction\":\"CONFIRM\"}]")));
        JSONObject status = admin("cmd", "status", "txnid", first);
        assertEquals("CONFIRM", status.getString("txnstatus"));
        // After confirming, the server has status CONFIRM and reports the code the plugin sent as
        // correct.
        assertEquals(true, status.getBoolean("codeok"));

        String second = admin("cmd", "txn", "serialnumber", serial, "summary", "Pay",
                "detail", "Payee:Shop").getString("txnid");
        // fetchTransaction reads one transaction by id, with the same response shape as the poll.
        JSONObject fetched = new JSONObject(host.call("fetchTransaction",
                "[{\"transactionId\":\"" + second + "\"}]").getMessage()).getJSONObject("response");
        assertEquals(second, fetched.getString("transactionId"));
        assertEquals("Shop", fetched.getJSONArray("detail").getJSONObject(0).getString("value"));
        assertEquals("OK Transaction was canceled", CordovaHost.describe(host.call("authenticateTransaction",
                "[{\"transactionId\":\"" + second + "\",\"userAction\":\"CANCEL\"}]")));
        assertEquals("CANCEL", admin("cmd", "status", "txnid", second).getString("txnstatus"));
        // A cancel also sends a code, and the server reports it as correct.
        assertEquals(true, admin("cmd", "status", "txnid", second).getBoolean("codeok"));
    }
}
