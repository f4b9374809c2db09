/*
 * Starts MainActivity under Robolectric and acts as the web layer, for the start script and for
 * MainActivityTest. launch() stores the activity in a static field, and call() and answer() both
 * read it, so launch() must run first. call() posts a message to the NativeBiometric plugin over
 * the JavaScript interface. answer() reads the last script the WebView evaluated. The start test
 * reads commands from a file: each line either sets the biometric status, picks how to end a
 * prompt, or names a method whose answer is printed.
 */
package com.zalrerel.sajilovault;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;

/** ./start (see the README); its helpers play the web layer's part for the tests too. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Answers reach the WebView as scripts starting with this prefix, followed by the JSON and one
     * trailing character.
     */
    private static final String ANSWER = "window.Capacitor.fromNative(";
    private static MainActivity activity;
    private static int lastCallbackId = 0;

    /** Launches MainActivity as Android does. */
    static MainActivity launch() {
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts the call as native-bridge.js does and returns its callbackId. */
    static String call(String methodName, String options) throws JSONException {
        JSObject message = new JSObject();
        // The pre-increment makes the first id "1". The counter is static, so ids keep growing
        // across tests in one run and never repeat.
        message.put("callbackId", String.valueOf(++lastCallbackId));
        message.put("pluginId", "NativeBiometric");
        message.put("methodName", methodName);
        message.put("options", new JSObject(options));
        // Posting through the registered "androidBridge" interface takes the same path a page
        // script would.
        Object bridge = shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        ((MessageHandler) bridge).postMessage(message.toString());
        idle();
        return message.getString("callbackId");
    }

    /** The last fromNative answer when it is the one for this call, else null. */
    static JSObject answer(String callbackId) throws JSONException {
        idle();
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        if (script == null || !script.startsWith(ANSWER)) {
            return null;
        }
        // Drops the prefix and the single final character, leaving only the JSON object between
        // them.
        JSObject answer = new JSObject(script.substring(ANSWER.length(), script.length() - 1));
        // A script left over from an earlier call carries another id, so it gives null instead of
        // being taken as this call's answer.
        return callbackId.equals(answer.getString("callbackId")) ? answer : null;
    }

    /** The plugin runs on its own thread and answers through the main one. */
    private static void idle() {
        // Two rounds are needed because work idled on the plugin's thread can post its answer to a
        // looper that was already drained in the first round.
        for (int round = 0; round < 2; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    static String prompt() {
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        return prompt.getTitle() + " / " + prompt.getSubtitle() + " / " + prompt.getDescription();
    }

    @Test
    public void start() throws Exception {
        List<String> args = Files.readAllLines(Paths.get("target/start-args"));
        launch();
        int flags = activity.getWindow().getAttributes().flags;
        System.out.println("FLAG_SECURE: " + ((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0));
        System.out.println("loaded: " + activity.getBridge().getWebView().getUrl());

        ShadowBiometricManager biometricManager = Shadow.extract(activity.getSystemService(BiometricManager.class));
        String reply = "";
        for (int i = 0; i < args.size(); i++) {
            String arg = args.get(i);
            if (arg.startsWith("status=")) {
                // 7 is the length of "status=". A status of 0 is the only one that lets
                // authentication succeed, and the value is also handed on as the authenticator
                // type.
                int status = Integer.parseInt(arg.substring(7));
                biometricManager.setCanAuthenticate(status == 0);
                biometricManager.setAuthenticatorType(status);
            } else if (arg.startsWith("prompt=")) {
                // The reply stays in force for every later method call until another prompt= line
                // replaces it.
                reply = arg.substring(7);
            } else if (!arg.isEmpty()) {
                // A following line starting with "{" is taken as this call's options and skipped
                // by the ++i. Otherwise the call gets "{}".
                String options = i + 1 < args.size() && args.get(i + 1).startsWith("{") ? args.get(++i) : "{}";
                String callbackId = call(arg, options);
                // No answer while a prompt is showing means the call is waiting on the user. An
                // empty reply leaves it waiting, and the printed answer is then null.
                if (answer(callbackId) == null && ShadowBiometricPrompt.getCurrentPrompt() != null) {
                    System.out.println("prompt: " + prompt());
                    if (reply.equals("success")) {
                        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                    } else if (reply.equals("fail")) {
                        ShadowBiometricPrompt.failCurrentSessionOnce();
                    } else if (!reply.isEmpty()) {
                        // The limit of 2 keeps any colons in the message. For example, "7:a:b"
                        // gives code 7 and message "a:b".
                        String[] error = reply.split(":", 2);
                        ShadowBiometricPrompt.authenticateCurrentSessionWithError(Integer.parseInt(error[0]), error[1]);
                    }
                }
                // Calls answer() again so that an answer produced by the reply above is picked up.
                System.out.println(arg + " " + options + " -> " + answer(callbackId));
            }
        }
    }
}
