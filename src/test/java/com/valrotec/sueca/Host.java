package com.valrotec.sueca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.valrotec.sueca.activity.BaseGameActivity;
import com.valrotec.sueca.helper.Firebase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/**
 * What the tests need of the host: the game's threads sleep and post to the main looper, so a run
 * waits in short real sleeps and idles the looper between them; the sign-in intent is answered
 * as the device's account chooser would.
 */
public final class Host {

    private Host() {
    }

    /** Idles the main looper until nothing is queued now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's threads and the main looper run for the given real time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            sleep(20);
        } while (System.currentTimeMillis() < end);
        idle();
    }

    /** Runs until the condition holds; fails after the timeout. */
    public static void until(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            sleep(20);
            idle();
        }
    }

    /**
     * Answers the sign-in intent the activity started: with the account as the chooser picks it,
     * or cancelled.
     */
    public static void answerSignIn(Activity activity, boolean pick) {
        idle();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started;
        do {
            started = shadow.getNextStartedActivityForResult();
        } while (started != null && started.requestCode != BaseGameActivity.RC_SIGN_IN);
        if (started == null) {
            throw new AssertionError("no sign-in intent was started");
        }
        Intent signIn = started.intent;
        shadow.receiveResult(signIn, pick ? Activity.RESULT_OK : Activity.RESULT_CANCELED, pick ? signIn : null);
        idle();
    }

    /** Signs in from a started activity and waits for its profile to load. */
    public static void signIn(BaseGameActivity activity) {
        activity.beginUserInitiatedSignIn();
        answerSignIn(activity, true);
        until(() -> BaseGameActivity.getProfile() != null, 5000);
    }

    /**
     * A fresh process for the next test: the stand-ins and the app's static state otherwise last
     * as long as Robolectric's class loader. Signs out, forgets the loaded profile, empties the
     * database and lets the chooser pick its default account again.
     */
    public static void reset() {
        System.clearProperty("sueca.account");
        Firebase.destroy();
        FirebaseAuth.getInstance().signOut();
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), null).signOut();
        try {
            Field profile = BaseGameActivity.class.getDeclaredField("mProfile");
            profile.setAccessible(true);
            profile.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FirebaseDatabase.getInstance().getReference("sessions").setValue(null);
        FirebaseDatabase.getInstance().getReference("profiles").setValue(null);
        idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
