/*
 * Checks MainActivity's startup and the NativeBiometric plugin's answers, driving both through
 * Launch. Each test gets a freshly launched activity. It sets the shadow BiometricManager's
 * status, posts calls, ends prompts through ShadowBiometricPrompt, and compares the JSON text each
 * call resolves or rejects with.
 */
package com.zalrerel.sajilovault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected resolve data for a successful authenticate.
     */
    private static final String SUCCESS = "{\"isAuthenticated\":true}";

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Launch.launch();
    }

    /** The answer's data or error; null while none came. */
    private String result(String callbackId) throws Exception {
        JSObject answer = Launch.answer(callbackId);
        // A successful answer carries its payload under "data" and a failed one under "error". The
        // assertions compare the JSON text of whichever member applies.
        return answer == null ? null : answer.getString(answer.getBool("success") ? "data" : "error");
    }

    @Test
    public void startsSecureWithThePluginAndTheStartPage() throws Exception {
        int flags = activity.getWindow().getAttributes().flags;
        // Masking leaves FLAG_SECURE only if it is set, so equality proves the window is secure.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, flags & WindowManager.LayoutParams.FLAG_SECURE);
        assertNotNull(activity.getBridge().getPlugin("NativeBiometric"));
        assertEquals("http://localhost", activity.getBridge().getWebView().getUrl());
        assertNotNull(activity.getAssets().open("public/index.html"));
    }

    @Test
    public void isAvailableResolvesTrueWhenBiometricsCanAuthenticate() throws Exception {
        assertEquals("{\"isAvailable\":true}", result(Launch.call("isAvailable", "{}")));
    }

    @Test
    public void isAvailableMapsEveryOtherStatusToAnErrorCode() throws Exception {
        ShadowBiometricManager biometricManager = Shadow.extract(activity.getSystemService(BiometricManager.class));
        biometricManager.setCanAuthenticate(false);
        // Statuses pair by index with the codes below. For example, 99 has no named code and is
        // expected back as "UNKNOWN_99".
        int[] statuses = {12, 1, 11, 15, 99};
        String[] codes = {"NO_HARDWARE", "HW_UNAVAILABLE", "NOT_ENROLLED", "SECURITY_UPDATE_REQUIRED", "UNKNOWN_99"};
        for (int i = 0; i < statuses.length; i++) {
            biometricManager.setAuthenticatorType(statuses[i]);
            // Without a status of success, isAvailable still resolves rather than rejects, and it
            // reports the reason under errorCode.
            String expected = "{\"isAvailable\":false,\"errorCode\":\"" + codes[i] + "\"}";
            assertEquals(expected, result(Launch.call("isAvailable", "{}")));
        }
    }

    @Test
    public void authenticateShowsThePromptWithItsTextsAndResolvesOnSuccess() throws Exception {
        String callbackId = Launch.call("authenticate", "{\"title\":\"Unlock\",\"subtitle\":\"Vault\",\"reason\":\"Open it\"}");
        assertEquals("Unlock / Vault / Open it", Launch.prompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(SUCCESS, result(callbackId));
    }

    /** Each call follows the last one's terminal error, so each must be accepted. */
    @Test
    public void terminalErrorsRejectWithTheSystemMessageAndTheMappedCode() throws Exception {
        // Errors pair by index with codes. For example, 10 and 13 both expect USER_CANCELLED, and
        // the message passed in must come back unchanged.
        int[] errors = {10, 13, 7, 9, 11, 14, 12, 1, 5, 3, 4};
        String[] codes = {"USER_CANCELLED", "USER_CANCELLED", "LOCKED_OUT", "LOCKED_OUT_PERMANENT", "NOT_ENROLLED",
            "NO_DEVICE_CREDENTIAL", "NOT_AVAILABLE", "NOT_AVAILABLE", "SYSTEM_CANCELLED", "TIMEOUT", "AUTHENTICATION_FAILED"};
        for (int i = 0; i < errors.length; i++) {
            String callbackId = Launch.call("authenticate", "{}");
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(errors[i], "error " + i);
            assertEquals("{\"message\":\"error " + i + "\",\"code\":\"" + codes[i] + "\"}", result(callbackId));
        }
    }

    @Test
    public void aFailedAttemptKeepsThePromptOpenAndASecondCallIsRejectedUntilItEnds() throws Exception {
        String first = Launch.call("authenticate", "{}");
        ShadowBiometricPrompt.failCurrentSessionOnce();
        // A single failed attempt produces no answer, so the first call stays pending.
        assertNull(result(first));
        // While the first prompt is open, a second authenticate is rejected at once with
        // AUTH_IN_PROGRESS.
        assertTrue(result(Launch.call("authenticate", "{}")).contains("\"AUTH_IN_PROGRESS\""));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // The success still reaches the first call's id, not the rejected one's.
        assertEquals(SUCCESS, result(first));
        Launch.call("authenticate", "{}");
        // Once the first session has ended, a new call can open a prompt again.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void aFailedLaunchRejectsAndALaterCallWithoutOptionsShowsTheDefaults() throws Exception {
        // An empty title is expected to make the prompt launch fail, and the call is rejected with
        // LAUNCH_FAILED.
        assertTrue(result(Launch.call("authenticate", "{\"title\":\"\"}")).contains("\"LAUNCH_FAILED\""));
        Launch.call("authenticate", "{}");
        // Missing options fall back to these texts, shown as title / subtitle / description.
        String defaults = "Sajilo Vault / Verify your identity to unlock / Use your fingerprint, face, or device PIN";
        assertEquals(defaults, Launch.prompt());
    }
}
