/*
 * Shows the instructions screen. It inflates the layout, paints the background that Theme picks
 * for this context, and then requests a banner ad.
 */
package com.valrotec.sueca.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fenviza.sueca.R;
import com.valrotec.sueca.helper.Theme;

public class Instructions extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before reloadTheme, because findViewById only finds views in the
        // content view set here.
        setContentView(R.layout.activity_instructions);
        reloadTheme();

        // Any failure while loading the ad is only printed, so the instructions still show without
        // a banner.
        try {
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void reloadTheme() {
        findViewById(R.id.instructions_main).setBackgroundResource(Theme.getBackground(this));
    }
}
