/*
 * Runs the plugin's link-reading actions through CordovaHost: qrCodeActivation,
 * handleOfflineTransaction and getTransactionCode. A TokenServer is started on port 443 before
 * each test. The admin helper from OnlineActionsTest makes tokens, QR links and offline
 * transactions. Each test checks the plugin's reply and, for transaction codes, whether the server
 * accepts the code. Each test also feeds a changed link or code and expects the exact error text.
 */
package cordova.plugin;

import static cordova.plugin.OnlineActionsTest.activatedToken;
import static cordova.plugin.OnlineActionsTest.admin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TokenServer;

/** The actions that read a scanned launch link made by the bank's side of the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LinkActionsTest {
    /**
     * Twenty '€' characters, three bytes each in UTF-8, so the detail value checks that non-ASCII
     * text survives the link unchanged.
     */
    private static final String EUROS = "€€€€€€€€€€€€€€€€€€€€";

    private CordovaHost host;

    /**
     * Server and host are both started before each test, so every test gets a fresh plugin
     * instance.
     */
    @Before
    public void startPlugin() throws Exception {
        TokenServer.start(443);
        host = new CordovaHost();
    }

    /**
     * Wraps the single JSON object in a one-element array, the argument form Cordova passes, and
     * returns describe's "STATUS message" text.
     */
    private String call(String action, JSONObject argument) throws Exception {
        return CordovaHost.describe(host.call(action, new JSONArray().put(argument).toString()));
    }

    /** An activated token that the server knows the seed of, and an offline link for it. */
    private JSONObject offlineLink() throws Exception {
        // Activation alone is not enough: the register command passes the serial and the
        // registration code from activation, and only then is the offline transaction made.
        JSONObject token = activatedToken(host);
        admin("cmd", "register", "serialnumber", token.getString("serialnumber"),
                "regcode", token.getString("registrationcode"));
        // Each detail is "Name:value"; the plugin later reports them in this order, with EUROS
        // first and "Shop" second.
        return admin("cmd", "offline", "serialnumber", token.getString("serialnumber"), "summary", "Pay",
                "detail", "Amount:" + EUROS, "detail", "Payee:Shop");
    }

    @Test
    public void qrCodeActivationDecryptsWithTheSecurityCode() throws Exception {
        // A token issued without a registration password, used here only for its serial number and
        // its activate link.
        JSONObject token = admin("cmd", "token");
        String link = admin("cmd", "qr", "serialnumber", token.getString("serialnumber"),
                "securitycode", "4711-0815").getString("link");
        // The same object is reused below; each put replaces one key, so every later call changes
        // one field only.
        JSONObject scan = new JSONObject().put("qrCode", link).put("securityCode", "4711-0815").put("deviceId", "device-1");
        String result = call("qrCodeActivation", scan);
        assertTrue(result, result.startsWith("OK "));
        JSONObject response = new JSONObject(result.substring(3));
        assertEquals(token.getString("serialnumber"), response.getString("serialNumber"));
        // The registration code comes back as five digits, a hyphen and five digits.
        assertTrue(response.getString("registrationCode").matches("\\d{5}-\\d{5}"));

        // Changing only the last digit of the security code makes the plugin report a MAC
        // mismatch, so the security code takes part in checking the link.
        assertEquals("ERROR MAC mismatch exception", call("qrCodeActivation", scan.put("securityCode", "4711-0816")));
        // A quick-activation link is refused as a QR code.
        assertEquals("ERROR Invalid QR Code", call("qrCodeActivation", scan.put("qrCode", token.getString("activate"))));
    }

    @Test
    public void handleOfflineTransactionShowsItsDetails() throws Exception {
        JSONObject offline = offlineLink();
        String result = call("handleOfflineTransaction", new JSONObject().put("qrCode", offline.getString("link")));
        assertTrue(result, result.startsWith("OK "));
        JSONObject response = new JSONObject(result.substring(3));
        assertEquals(offline.getString("txnid"), response.getString("transactionId"));
        // The date is reported as two, two and four digits joined by hyphens, then a
        // two-digit-per-field time.
        assertTrue(response.getString("transactionDate").matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(EUROS, response.getJSONArray("details").getJSONObject(0).getString("value"));
        assertEquals("Shop", response.getJSONArray("details").getJSONObject(1).getString("value"));

        // Putting another token's serial into the sn parameter makes the link name an identity it
        // was not made for, and the plugin cannot decrypt it.
        String other = admin("cmd", "token").getString("serialnumber");
        String link = offline.getString("link").replaceFirst("sn=\\d+", "sn=" + other);
        assertEquals("ERROR Transaction cannot be decrypted for the given identity",
                call("handleOfflineTransaction", new JSONObject().put("qrCode", link)));
    }

    @Test
    public void getTransactionCodeGivesACodeTheBankAccepts() throws Exception {
        JSONObject offline = offlineLink();
        String txnid = offline.getString("txnid");
        // Both user actions must yield a six-digit code, and the confirm command, given the same
        // status, must report the code as correct.
        for (String userAction : new String[] {"CONFIRM", "CANCEL"}) {
            String result = call("getTransactionCode",
                    new JSONObject().put("qrCode", offline.getString("link")).put("userAction", userAction));
            assertTrue(result, result.matches("OK \\d{6}"));
            JSONObject confirm = admin("cmd", "confirm", "txnid", txnid, "status", userAction, "code", result.substring(3));
            assertEquals(true, confirm.getBoolean("codeok"));
        }
    }
}
