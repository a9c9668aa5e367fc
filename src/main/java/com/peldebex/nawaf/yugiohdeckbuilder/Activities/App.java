/*
 * Holds app-wide state. On start it clears the static current user, installs a Picasso singleton
 * and, if the preferences hold a saved account, posts its uid and password to the verify endpoint,
 * storing the returned account only when state is "success". Screens read the user through the
 * static getter; a failed request or another state leaves it null. It also rations the visitor
 * screen, shows an AdsDialog on every fourth onAdTrigger call unless that package is installed,
 * and adds a grey 50 dp placeholder banner to a ConstraintLayout.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.Activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.view.Gravity;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.peldebex.nawaf.yugiohdeckbuilder.AdsDialog;
import com.peldebex.nawaf.yugiohdeckbuilder.UserAccount;
import com.peldebex.nawaf.yugiohdeckbuilder.Utils;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: keeps the logged-in account and shows the app's own ads.
 * The ad banner is a plain stand-in view (no ad SDK).
 */
public class App extends Application {
    /**
     * With 4, calls 4, 8, 12 and so on of onAdTrigger show the dialog.
     */
    private static final int ADS_EVERY = 4;
    /**
     * Static, so screens reach the account without a reference to the Application; null means
     * nobody is logged in.
     */
    private static UserAccount currentUser;
    /**
     * An instance field, so it resets only when the process starts again.
     */
    private boolean visitorChecked;

    @Override
    public void onCreate() {
        super.onCreate();
        // The user stays null until the asynchronous verify call answers; a screen opened before
        // then sees no account.
        currentUser = null;
        // Picasso allows setSingletonInstance only once and before any Picasso.get();
        // Application.onCreate runs ahead of the adapters that call get().
        Picasso.setSingletonInstance(new Picasso.Builder(this).build());
        UserAccount saved = Utils.AppPreferences.getSavedAccount(this);
        if (saved != null) {
            login(saved);
        }
    }

    // logs the saved account back in
    private void login(UserAccount saved) {
        AndroidNetworking.post("https://server.example/ygodeck/server-db/verify_user.php")
                .addBodyParameter("uid", saved.getUid())
                .addBodyParameter("password", saved.getPassword())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString throws JSONException when "state" is missing; that is
                            // caught and logged, and the user stays unset.
                            if (response.getString("state").equals("success")) {
                                setCurrentUser(UserAccount.fromJson(response));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Network and server errors are dropped, so the app carries on logged out.
                    @Override
                    public void onError(ANError anError) {
                    }
                });
    }

    // true once per start when no account is saved and the visitor screen is still due
    boolean takeVisitorTurn() {
        // Returns false if the turn was already taken in this process, if an account is saved, or
        // if the stored count has reached 3. Example: with the count at 2 it returns true and the
        // count becomes 3, so later starts return false.
        if (visitorChecked || Utils.AppPreferences.getSavedAccount(this) != null
                || Utils.AppPreferences.getRegisterLater(this) >= 3)
            return false;
        visitorChecked = true;
        Utils.AppPreferences.incrementRegisterLater(this);
        return true;
    }

    public static UserAccount getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserAccount account) {
        currentUser = account;
    }

    // counts the detail screens opened and now and then shows the app's own ad
    public void onAdTrigger(Activity activity) {
        // The counter is persisted, so the rhythm carries across restarts: a stored 3 becomes 4, 4
        // % 4 is 0, and the dialog shows.
        int counter = Utils.AppPreferences.getMyAdsCounter(this) + 1;
        Utils.AppPreferences.setMyAdsCounter(this, counter);
        if (counter % ADS_EVERY == 0 && !Utils.isPackageInstalled(this, AdsDialog.packageName)) {
            new AdsDialog(activity).show();
        }
    }

    public static int getBannerHeight(Context context) {
        return Utils.dpToPx(context, 50);
    }

    public void attachBanner(ConstraintLayout layout) {
        // The tag makes a second call on the same layout add no second banner.
        if (layout.findViewWithTag("banner") != null) {
            return;
        }
        TextView banner = new TextView(layout.getContext());
        banner.setTag("banner");
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.LTGRAY);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, getBannerHeight(layout.getContext()));
        // Only the bottom is constrained, so the full-width banner sits on the layout's bottom
        // edge.
        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        layout.addView(banner, params);
    }
}
