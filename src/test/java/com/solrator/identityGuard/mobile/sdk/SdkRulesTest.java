/*
 * Checks three SDK rules under Robolectric. MobileSecurityPolicy must read trustedExecution
 * whether the policy field is a JSON string or an object, and keep it through its bundle.
 * Utils.isRTL must report direction per locale. TransactionProvider.register with no new device id
 * must leave an identity's registration as it was.
 */
package com.solrator.identityGuard.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** Rules of the SDK that the activation, registration and transaction jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void policyReadsTrustedExecutionInBothForms() {
        String policy = "{\"allowUnsecured\":true,\"trustedExecution\":\"REQUIRED\"}";
        // JSONObject.quote turns the policy into one JSON string of escaped JSON, the first of the
        // two forms.
        MobileSecurityPolicy asString = new MobileSecurityPolicy(
                "{\"policy\":" + org.json.JSONObject.quote(policy) + "}");
        MobileSecurityPolicy asObject = new MobileSecurityPolicy("{\"policy\":" + policy + "}");
        assertEquals(TeePolicy.REQUIRED, asString.getTeePolicy());
        assertEquals(TeePolicy.REQUIRED, asObject.getTeePolicy());
        // A policy rebuilt from getBundle must keep the same TEE policy.
        assertEquals(TeePolicy.REQUIRED, new MobileSecurityPolicy(asObject.getBundle()).getTeePolicy());
    }

    @Test
    public void textDirectionFollowsEachLocale() {
        // The default locale is saved and restored in finally, so other tests running in the same
        // JVM keep theirs even if an assertion fails.
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("ar"));
            assertTrue(Utils.isRTL(new Locale("ar")));
            Locale.setDefault(Locale.ENGLISH);
            assertFalse(Utils.isRTL(Locale.ENGLISH));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void registerWithoutANewDeviceIdKeepsTheRegistration() throws Exception {
        Identity identity = new Identity();
        identity.setDeviceId("device-1");
        identity.setRegisteredForTransactions(true);
        identity.setRegisteredForOnlineTransactions(true);
        TransactionProvider provider = new TransactionProvider("https://tokens.example/igst");

        // With null for the first two arguments and false for the third, register returns false
        // and leaves the flags and device id set above unchanged.
        assertFalse(provider.register(null, null, false, true, true, true, identity));
        assertTrue(identity.isRegisteredForTransactions());
        assertEquals("device-1", identity.getDeviceId());
    }
}
