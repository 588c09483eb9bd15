/*
 * Runs the plugin actions that need only the stored identity, each through CordovaHost. They are
 * manual activation, the identity check, OTP, unlock challenge and response, reset, the echo
 * action, and reading a legacy-encrypted identity. storedIdentity reads the "Identity" shared
 * preference and decrypts it with PlatformDelegate. A test can then recompute codes from the
 * stored seed with TokenCrypto and compare them with the plugin's answers.
 */
package cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.solrator.identityGuard.mobile.sdk.PlatformDelegate;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import standin.TokenCrypto;

/** The actions that need no server, each run through Cordova's own plugin machinery. */
@RunWith(RobolectricTestRunner.class)
public class OfflineActionsTest {
    /**
     * The last digit of SERIAL is its check digit: the test that swaps it for 8 sees activation
     * refused.
     */
    static final String SERIAL = "1234567897";
    /**
     * Sixteen digits, the form manual activation accepts together with SERIAL.
     */
    static final String ACTIVATION_CODE = "1234567890123445";

    private CordovaHost host;

    @Before
    public void startPlugin() throws Exception {
        host = new CordovaHost();
    }

    /**
     * Activates with SERIAL and ACTIVATION_CODE and returns describe's text of the result.
     */
    private String activate() throws Exception {
        return CordovaHost.describe(host.call("manualInputActivation", "[{\"serialNumber\":\"" + SERIAL
                + "\",\"activationCode\":\"" + ACTIVATION_CODE + "\",\"deviceId\":\"device-1\"}]"));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Identity", Context.MODE_PRIVATE);
    }

    /** The stored identity, decrypted as the plugin does. */
    static JSONObject storedIdentity() throws Exception {
        // Android Base64 with DEFAULT flags; an unset preference yields the empty string.
        byte[] stored = Base64.decode(prefs().getString("Identity", ""), Base64.DEFAULT);
        return new JSONObject(new String(PlatformDelegate.decryptData(RuntimeEnvironment.getApplication(), stored)));
    }

    static byte[] storedSeed() throws Exception {
        // The MIME decoder skips line breaks, so a seed stored as wrapped Base64 text still
        // decodes.
        return java.util.Base64.getMimeDecoder().decode(storedIdentity().getString("seed"));
    }

    @Test
    public void manualInputActivationIssuesARegistrationCode() throws Exception {
        // Before activation the check answers with an error; the action takes one string argument,
        // here empty.
        assertEquals("ERROR Token is not activated", CordovaHost.describe(host.call("checkIdentityExistOrNot", "[\"\"]")));
        String result = activate();
        assertTrue(result, result.startsWith("OK "));
        JSONObject response = new JSONObject(result.substring(3));
        assertEquals(SERIAL, response.getString("serialNumber"));
        assertTrue(response.getString("registrationCode").matches("\\d{5}-\\d{5}"));
        assertEquals("OK Token is activated", CordovaHost.describe(host.call("checkIdentityExistOrNot", "[\"\"]")));

        // The same activation code with a serial whose last digit is wrong.
        assertEquals("ERROR Invalid serial number and / or activation code", CordovaHost.describe(host.call(
                "manualInputActivation", "[{\"serialNumber\":\"1234567898\",\"activationCode\":\"" + ACTIVATION_CODE
                        + "\",\"deviceId\":\"device-1\"}]")));
    }

    @Test
    public void getOtpShowsTheCurrentTimeStep() throws Exception {
        activate();
        // The step is read before the call, and the call may run into the next 30-second step, so
        // the final check accepts the code for step or step + 1.
        long step = System.currentTimeMillis() / 30000;
        PluginResult result = host.call("getOTP", "[]");
        String otp = new JSONObject(result.getMessage()).getString("otp");
        byte[] seed = storedSeed();
        assertTrue(otp, otp.matches("\\d{6}"));
        assertTrue(otp.equals(TokenCrypto.hotp(seed, step, 6)) || otp.equals(TokenCrypto.hotp(seed, step + 1, 6)));
    }

    @Test
    public void unlockChallengeAndResponse() throws Exception {
        activate();
        // Nine digits: eight plus a check digit computed over those eight.
        String challenge = host.call("generateUnlockChallenge", "[]").getStrMessage();
        assertTrue(challenge, challenge.matches("\\d{9}"));
        assertEquals(TokenCrypto.checkDigit(Long.parseLong(challenge.substring(0, 8)), 8), challenge.charAt(8) - '0');

        // TokenCrypto computes the expected response from the seed the plugin stored.
        String response = TokenCrypto.unlockResponse(storedSeed(), challenge);
        assertEquals("OK true", CordovaHost.describe(host.call("validateUnlockResponse",
                "[{\"challenge\":\"" + challenge + "\",\"response\":\"" + response + "\"}]")));
        // A wrong response is answered with OK and false, not with an error.
        assertEquals("OK false", CordovaHost.describe(host.call("validateUnlockResponse",
                "[{\"challenge\":\"" + challenge + "\",\"response\":\"00000000\"}]")));
    }

    @Test
    public void deleteTokenResetsTheIdentity() throws Exception {
        activate();
        // After the reset, getOTP finds no identity.
        assertEquals("OK Token was successfully reset", CordovaHost.describe(host.call("deleteToken", "[]")));
        assertEquals("ERROR Token is not activated", CordovaHost.describe(host.call("getOTP", "[]")));
    }

    @Test
    public void coolMethodEchoesItsMessage() throws Exception {
        // coolMethod echoes a non-empty string and refuses an empty one with an error.
        assertEquals("OK hello", CordovaHost.describe(host.call("coolMethod", "[\"hello\"]")));
        assertEquals("ERROR Expected one non-empty string argument.",
                CordovaHost.describe(host.call("coolMethod", "[\"\"]")));
    }

    @Test
    public void legacyEncryptedIdentityIsReEncrypted() throws Exception {
        activate();
        JSONObject identity = storedIdentity();
        // encryptLegacy is static, so it is invoked with a null receiver after setAccessible lets
        // reflection reach it.
        Method encryptLegacy = PlatformDelegate.class.getDeclaredMethod("encryptLegacy", Context.class, byte[].class);
        encryptLegacy.setAccessible(true);
        byte[] legacy = (byte[]) encryptLegacy.invoke(null, RuntimeEnvironment.getApplication(),
                identity.toString().getBytes());
        // commit writes the preference synchronously, so the next action reads the legacy bytes.
        prefs().edit().putString("Identity", Base64.encodeToString(legacy, Base64.DEFAULT)).commit();

        assertTrue(CordovaHost.describe(host.call("getOTP", "[]")).startsWith("OK "));
        // The identity read back after getOTP equals the one stored before, so reading the legacy
        // form loses nothing.
        assertEquals(identity.toString(), storedIdentity().toString());
    }
}
