/*
 * Exposes two calls to the web layer. isAvailable turns the BiometricManager status into a flag
 * plus an error code. authenticate shows a system BiometricPrompt and settles the call from that
 * prompt's callbacks. The authInProgress flag is shared between the thread that calls authenticate
 * and the main-thread callbacks. It is set before the prompt is launched and cleared on success,
 * on a terminal error or on launch failure, so a second prompt is refused while one is open.
 * mapErrorCode turns prompt error constants into the string codes passed to reject.
 */
package com.zalrerel.sajilovault;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.Executor;

@CapacitorPlugin(name = "NativeBiometric")
public class NativeBiometricPlugin extends Plugin {

    private static final String TAG = "NativeBiometric";
    /**
     * Accepts weak biometrics or the device PIN, pattern or password; the same mask is checked in
     * isAvailable and given to the prompt, so availability matches what the prompt accepts.
     */
    private static final int ALLOWED_AUTHENTICATORS =
        BiometricManager.Authenticators.BIOMETRIC_WEAK
        | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    /**
     * Volatile because it is written both from the thread calling authenticate and from callbacks
     * on the main thread.
     */
    private volatile boolean authInProgress = false;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        BiometricManager biometricManager = BiometricManager.from(getContext());
        int canAuthenticate = biometricManager.canAuthenticate(ALLOWED_AUTHENTICATORS);

        JSObject result = new JSObject();

        // Every status other than success yields isAvailable false plus a code; unlisted statuses
        // get "UNKNOWN_" followed by the raw number.
        switch (canAuthenticate) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                result.put("isAvailable", true);
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                result.put("isAvailable", false);
                result.put("errorCode", "NO_HARDWARE");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                result.put("isAvailable", false);
                result.put("errorCode", "HW_UNAVAILABLE");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                result.put("isAvailable", false);
                result.put("errorCode", "NOT_ENROLLED");
                break;
            case BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                result.put("isAvailable", false);
                result.put("errorCode", "SECURITY_UPDATE_REQUIRED");
                break;
            default:
                result.put("isAvailable", false);
                result.put("errorCode", "UNKNOWN_" + canAuthenticate);
                break;
        }

        // Always resolves, even when unavailable; the reason travels in the payload instead of a
        // rejection.
        call.resolve(result);
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        // A call made while a prompt is open is rejected at once, and the earlier call is still
        // settled by its own callbacks.
        if (authInProgress) {
            call.reject("Authentication already in progress", "AUTH_IN_PROGRESS");
            return;
        }
        authInProgress = true;

        // Options are read before switching threads; an absent key falls back to the given text.
        String title = call.getString("title", "Sajilo Vault");
        String subtitle = call.getString("subtitle", "Verify your identity to unlock");
        String reason = call.getString("reason", "Use your fingerprint, face, or device PIN");

        FragmentActivity activity = getActivity();
        // The prompt is built and shown on the UI thread; authenticate returns at once and the
        // call stays pending until a callback or the catch block settles it.
        activity.runOnUiThread(() -> {
            try {
                // The main executor delivers callbacks on the main thread.
                Executor executor = ContextCompat.getMainExecutor(activity);

                BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // Cleared before resolving so a new authenticate call can start once this
                        // one finishes.
                        authInProgress = false;
                        Log.d(TAG, "Authentication succeeded");
                        JSObject success = new JSObject();
                        success.put("isAuthenticated", true);
                        call.resolve(success);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        authInProgress = false;
                        // For example, ERROR_USER_CANCELED rejects with code USER_CANCELLED and
                        // the system's message text.
                        String errorType = mapErrorCode(errorCode);
                        Log.d(TAG, "Authentication error: " + errorType + " — " + errString);
                        call.reject(errString.toString(), errorType);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // Single biometric attempt failed — the prompt stays open for another try.
                        // Do NOT reject here; a terminal failure arrives via onAuthenticationError.
                        Log.d(TAG, "Single biometric attempt failed, retrying...");
                    }
                };

                // Built with the FragmentActivity so the prompt is tied to that activity's
                // lifecycle.
                BiometricPrompt prompt = new BiometricPrompt(activity, executor, callback);

                // Build PromptInfo
                // Note: Do NOT call setNegativeButtonText() when DEVICE_CREDENTIAL is allowed.
                // Android will render the device credential button automatically.
                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setDescription(reason)
                    .setAllowedAuthenticators(ALLOWED_AUTHENTICATORS)
                    .build();

                prompt.authenticate(promptInfo);

            } catch (Exception e) {
                // Resetting here matters: without it, every later call would be rejected as
                // AUTH_IN_PROGRESS.
                authInProgress = false;
                Log.e(TAG, "Unexpected error launching BiometricPrompt", e);
                call.reject("Failed to launch biometric prompt: " + e.getMessage(), "LAUNCH_FAILED");
            }
        });
    }

    /**
     * Both cancel paths map to USER_CANCELLED and both hardware errors map to NOT_AVAILABLE; any
     * code not listed becomes AUTHENTICATION_FAILED.
     */
    private String mapErrorCode(int errorCode) {
        switch (errorCode) {
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                return "USER_CANCELLED";
            case BiometricPrompt.ERROR_LOCKOUT:
                return "LOCKED_OUT";
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                return "LOCKED_OUT_PERMANENT";
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
                return "NOT_ENROLLED";
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                return "NO_DEVICE_CREDENTIAL";
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                return "NOT_AVAILABLE";
            case BiometricPrompt.ERROR_CANCELED:
                return "SYSTEM_CANCELLED";
            case BiometricPrompt.ERROR_TIMEOUT:
                return "TIMEOUT";
            default:
                return "AUTHENTICATION_FAILED";
        }
    }
}
