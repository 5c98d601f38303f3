package com.valrotec.sueca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenviza.sueca.R;
import com.valrotec.sueca.Host;
import com.valrotec.sueca.helper.ConsentHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void freshProcess() {
        Host.reset();
    }

    static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fenviza.sueca");
        MainActivity menu = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Host.idle();
        return menu;
    }

    static void agreeToConsent() {
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void firstStartAsksForConsentThenShowsTheSignedOutMenu() {
        MainActivity menu = launch();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(consent);
        assertTrue(consent.isShowing());
        assertNotNull(consent.findViewById(R.id.webView));

        agreeToConsent();

        assertFalse(consent.isShowing());
        assertTrue(ConsentHelper.ConsentGiven);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.sign_in_bar).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.sign_out_bar).getVisibility());
        assertEquals("v3.16", ((TextView) menu.findViewById(R.id.textView1)).getText().toString());
        for (int id : new int[]{R.id.btnQuick, R.id.btnOnline, R.id.btnInstructions, R.id.btnOptions,
                R.id.btnAchievements, R.id.btnHighScore, R.id.btnTerms, R.id.btnQuit, R.id.sign_in_button}) {
            Button button = menu.findViewById(id);
            assertTrue(button.isShown());
            assertFalse(button.getText().toString().isEmpty());
        }

        menu.findViewById(R.id.btnQuit).performClick();
        assertTrue(menu.isFinishing());
    }
}
