/*
 * Robolectric tests build the settings, instructions and reward screens on their own and check
 * what each one shows. The first test ties two screens together: the theme chosen in settings is
 * stored in the default preferences, and the instructions screen built after it reads that theme
 * for its background. The helper shows searches a view tree for a visible label with a given text.
 */
package com.valrotec.sueca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenviza.sueca.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void settingsHoldTheSixPreferencesAndTheChosenThemeDressesTheInstructions() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (String key : new String[]{"prefSoundEnable", "prefTheme", "prefEnableAnimations",
                "prefDistribuidor", "prefJogosVitoria", "prefShowRealName"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        ((ListPreference) settings.findPreference("prefTheme")).setValue("1");
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(settings).getString("prefTheme", null));

        Instructions instructions = Robolectric.buildActivity(Instructions.class).setup().get();
        assertEquals(R.drawable.green_background_christmas,
                shadowOf(instructions.findViewById(R.id.instructions_main).getBackground()).getCreatedFromResId());
    }

    @Test
    public void instructionsShowTheRulesOverTheThemeBackgroundWithTheirBanner() {
        Instructions instructions = Robolectric.buildActivity(Instructions.class).setup().get();
        // This test stores no theme, so the instructions use the plain green background.
        assertEquals(R.drawable.green_background,
                shadowOf(instructions.findViewById(R.id.instructions_main).getBackground()).getCreatedFromResId());
        assertTrue(shows(instructions.findViewById(R.id.instructions_main), instructions.getString(R.string.instructions_text)));
        AdView banner = instructions.findViewById(R.id.adView);
        assertTrue(banner.isShown());
    }

    /**
     * Searches the tree depth-first. It returns true once a TextView with exactly this text is
     * shown. A matching TextView that is hidden gives false for that branch only, so the search
     * goes on through its siblings.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theRewardScreenShowsItsQuestAndClosesWithoutOne() {
        // QuestReward is passed as an int; the screen shows 50 as the text "50".
        Intent reward = new Intent().putExtra("QuestName", "Ten wins").putExtra("QuestReward", 50);
        RewardDialog shown = Robolectric.buildActivity(RewardDialog.class, reward).setup().get();
        assertFalse(shown.isFinishing());
        assertEquals("Ten wins", ((TextView) shown.findViewById(R.id.QuestName)).getText().toString());
        assertEquals("50", ((TextView) shown.findViewById(R.id.txtScore)).getText().toString());

        // The screen finishes at once with no extras, and also when QuestName is given without
        // QuestReward.
        assertTrue(Robolectric.buildActivity(RewardDialog.class, new Intent()).setup().get().isFinishing());
        Intent noReward = new Intent().putExtra("QuestName", "Ten wins");
        assertTrue(Robolectric.buildActivity(RewardDialog.class, noReward).setup().get().isFinishing());
    }
}
