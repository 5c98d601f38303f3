/*
 * Asks the user to accept the data-processing terms before the game goes on, and remembers the
 * answer. checkConsent reads a boolean from the default shared preferences. When that value is
 * already true, it reports consent at once. Otherwise it shows a dialog the user can't dismiss,
 * with a web view that loads the terms from a remote page when a network is up, or from a bundled
 * asset when offline. Both dialog buttons store the choice under the same key and in the static
 * ConsentGiven flag before calling the listener, and resetConsent clears both so the next check
 * asks again.
 */
package com.valrotec.sueca.helper;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenviza.sueca.R;
import com.valrotec.sueca.activity.BaseGameActivity;

public class ConsentHelper {

    /**
     * The preference key used by resetConsent, checkConsent and both dialog buttons. Answers
     * already stored under a different key would not be read, so the user would be asked again.
     */
    private static final String RGPD_CONSENT_KEY = "RGPD_CONSENT_V3";
    /**
     * Holds the last decision in memory for other code to read. It becomes true only when
     * checkConsent finds a stored agreement or the user presses Agree.
     */
    public static boolean ConsentGiven = false;

    /**
     * Writes false rather than removing the key. checkConsent treats that the same as never
     * answered, because it reads the key with a default of false.
     */
    public static void resetConsent(Context context) {
        ConsentGiven = false;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(RGPD_CONSENT_KEY, ConsentGiven);
        editor.apply();
    }

    /**
     * Returns true when the active network is connected or still connecting. With no active
     * network, getActiveNetworkInfo gives null and the result is false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static void checkConsent(final BaseGameActivity activity, final OnConsentListener listener) {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // A stored false, written by Disagree or resetConsent, shows the dialog again, just as a
        // missing key does.
        if(!settings.getBoolean(RGPD_CONSENT_KEY, false)) {
            try {
                // Inflated with a null parent because the dialog attaches the view itself through
                // setView.
                @SuppressLint("InflateParams") View contentView = activity.getLayoutInflater().inflate(R.layout.activity_adconsent, null);

                // If the layout or its web view is missing, no dialog is shown and the listener is
                // never called.
                if(contentView != null) {
                    WebView webView = contentView.findViewById(R.id.webView);
                    if(webView != null) {
                        // Consuming long clicks and turning off long-click and haptic feedback
                        // means long presses on the terms page do nothing.
                        webView.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                return true;
                            }
                        });
                        webView.setLongClickable(false);
                        webView.setHapticFeedbackEnabled(false);

                        // Online, the terms come from the remote page. Offline, the bundled asset
                        // is used, and the plain WebViewClient keeps link navigation inside this
                        // view instead of handing it to another app.
                        if(isOnline(activity)) {
                            webView.loadUrl("https://app-consent.example/consent.html");
                        } else {
                            webView.setWebViewClient(new WebViewClient());
                            webView.loadUrl("file:///android_asset/consent.html");
                        }

                        webView.setWebChromeClient(new WebChromeClient());
                        webView.clearCache(true);
                        webView.getSettings().setJavaScriptEnabled(true);

                        // Not cancelable, so the only way out is one of the two buttons. Each
                        // button stores its answer and calls exactly one listener method.
                        new AlertDialog.Builder(activity)
                                .setCancelable(false)
                                .setView(contentView)
                                .setPositiveButton(R.string.AdConsentBtnAgree, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ConsentGiven = true;

                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putBoolean(RGPD_CONSENT_KEY, ConsentGiven);
                                        editor.apply();

                                        listener.onConsentGiven();
                                    }
                                })
                                .setNegativeButton(R.string.AdConsentBtnDisagree, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ConsentGiven = false;

                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putBoolean(RGPD_CONSENT_KEY, ConsentGiven);
                                        editor.apply();

                                        listener.onConsentDenied();
                                    }
                                })
                                .show();
                    }
                }
            } catch (Exception e) {
                // Any exception while building the dialog shows this alert instead. Dismissing it
                // finishes the activity and exits the process, and the consent listener is never
                // called.
                activity.showAlert("Missing components", "Your system does not have all the required components to use this app.\nPlease update your system and try again.", (d, i) -> {
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }

                    System.exit(0);
                });
            }
        } else {
            // A stored agreement skips the dialog and reports consent synchronously, before
            // checkConsent returns.
            ConsentGiven = true;
            listener.onConsentGiven();
        }
    }

    public interface OnConsentListener {
        void onConsentGiven();
        void onConsentDenied();
    }
}
