/*
 * Drives the Firebase screen end to end in Robolectric. Each test starts from Host.reset and signs
 * in through the answered account chooser. It then presses buttons found by their label and waits
 * for the toasts the screen shows. SecondDevice acts as the other players and reads stored session
 * paths, so the assertions check both the screen and the database.
 */
package com.valrotec.sueca.activity;

import static com.valrotec.sueca.activity.GameOnlineTest.me;
import static com.valrotec.sueca.activity.GameOnlineTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenviza.sueca.R;
import com.google.firebase.auth.FirebaseAuth;
import com.valrotec.sueca.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FirebaseActivityTest {

    @Before
    public void freshProcess() {
        Host.reset();
    }

    /**
     * Builds and sets up the activity, then idles the main looper so that work posted during setup
     * has run before the test inspects the screen.
     */
    static FirebaseActivity open() {
        FirebaseActivity screen = Robolectric.buildActivity(FirebaseActivity.class).setup().get();
        Host.idle();
        return screen;
    }

    /**
     * Depth-first search for an exact label that checks a view before its children and returns the
     * first match or null; click calls performClick on the result, so the label must be on screen.
     */
    static Button button(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    static void click(FirebaseActivity screen, String label) {
        button(screen.getWindow().getDecorView(), label).performClick();
        Host.idle();
    }

    /**
     * Checks every toast shown since the last ShadowToast.reset, not only the latest one, and
     * fails the test after five seconds.
     */
    static void toasted(String text) {
        Host.until(() -> ShadowToast.showedToast(text), 5000);
    }

    @Test
    public void logsInCreatesATableExchangesMessagesLeavesItAndLogsOut() {
        FirebaseActivity screen = open();
        assertEquals("Hello anonymous", text(screen, R.id.userStatus));
        Button login = screen.findViewById(R.id.signInButton);
        assertEquals("Login", login.getText().toString());
        login.performClick();
        Host.answerSignIn(screen, true);
        Host.until(() -> "Logout".equals(login.getText().toString()), 5000);
        assertEquals("Welcome back, Player One", text(screen, R.id.userStatus));
        String me = me();

        click(screen, "Create table");
        toasted("session joined : Player One");
        // The table is stored under the owner's uid, and the screen shows the access code saved
        // there.
        assertEquals(SecondDevice.read("sessions/" + me + "/accessCode"), text(screen, R.id.accessCode));
        SecondDevice ana = new SecondDevice("guest-ana", "Ana");
        ana.join(me);
        toasted("onParticipantJoined Ana");
        toasted("onSessionReady");
        assertEquals("closed_5", SecondDevice.read("sessions/" + me + "/status"));

        // Forgets earlier toasts so that the count below covers only the two messages sent next.
        ShadowToast.reset();
        ana.send(me, "one");
        ana.send(me, "two");
        toasted("onNewMessage = two");
        assertEquals("onNewMessage = two", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast("onNewMessage = one"));
        assertEquals(2, ShadowToast.shownToastCount());
        // Once both messages are shown, the owner's own queue node no longer exists in the
        // database.
        assertNull(SecondDevice.read("sessions/" + me + "/messages/" + me));

        click(screen, "Send message");
        toasted("onNewMessage = take this message");
        // The owner's message reaches the guest's inbox exactly once, and the screen also toasts
        // it.
        assertEquals(Collections.singletonList("take this message"), ana.inbox);

        click(screen, "Leave table");
        // Leaving as the owner removes the whole session node, not only this participant.
        assertNull(SecondDevice.read("sessions/" + me));

        login.performClick();
        Host.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Login", login.getText().toString());
        assertEquals("Hello anonymous", text(screen, R.id.userStatus));
    }

    @Test
    public void findsTheOpenTableAndJoinsByCode() {
        // The table opened with false returns its access code for the later join; Find table must
        // pass over it and pick the one opened with true.
        String code = new SecondDevice("dora", "Dora").open(false);
        new SecondDevice("fay", "Fay").open(true);
        FirebaseActivity screen = open();
        Host.signIn(screen);

        click(screen, "Find table");
        toasted("session joined : Fay");
        assertEquals("11111", text(screen, R.id.accessCode));

        ((TextView) screen.findViewById(R.id.accessCode)).setText("12345");
        click(screen, "Join table");
        // A code no table holds ends in the failure toast with error code 1, and the player stays
        // out of any table.
        toasted("onJoinFailure errorcode=1");

        ((TextView) screen.findViewById(R.id.accessCode)).setText(code);
        click(screen, "Join table");
        toasted("session joined : Dora");
    }
}
