/*
 * Shows a full-screen, non-cancelable ad popup whose close button stays hidden until a five-second
 * countdown ends. Each tick runs on a fresh background thread and then hands off to updateTimer on
 * the UI thread. updateTimer lowers the shown number and either reveals the close button or starts
 * the next tick.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class AdsDialog extends Dialog {

    /**
     * Public and mutable, and read only when the ad is tapped, so whatever value it holds at that
     * moment is the one opened in the store.
     */
    public static String packageName = "com.example.sampleapp";

    private ImageView closeButton;
    private ImageView adImage;
    private TextView timerText;

    private int elapsedSeconds;
    /**
     * This value also seeds the timer label, so the displayed number and the stop check in
     * updateTimer stay in step.
     */
    private int durationSeconds = 5;

    public AdsDialog(final Context context) {
        super(context);

        setContentView(R.layout.my_popup_ads);

        elapsedSeconds = 0;

        closeButton = (ImageView)findViewById(R.id.close);
        adImage = (ImageView)findViewById(R.id.ads_img);
        timerText = (TextView)findViewById(R.id.timer);

        closeButton.setVisibility(View.INVISIBLE);  // hidden until the countdown ends.
        timerText.setText(String.valueOf(durationSeconds)); // set duration (in secs)

        // set fullscreen
        setFullScreen(context);

        // start count down for close button
        startCountdown(context);

        // With back-press cancelling off, the close button and a late ad tap are the only ways to
        // dismiss the dialog.
        setCancelable(false);

        // add click listeners
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during the first two seconds are ignored, so the dialog stays open.
                if (elapsedSeconds >= 2) {
                    Utils.openAppStore(context, packageName);
                    dismiss();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Each call schedules exactly one tick, and the chain continues only because updateTimer calls
     * back here.
     */
    private void startCountdown(final Context context) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    elapsedSeconds++;
                    updateTimer(context);
                }catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * The context must be an Activity, since the label and button changes are posted through its
     * runOnUiThread.
     */
    private void updateTimer(final Context context) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The count is read back from the label itself. Starting at 5, ticks show 4, 3, 2,
                // 1 and 0; on the fifth tick elapsedSeconds equals 5, so the button appears and no
                // further thread starts.
                int currentCount = Integer.parseInt(timerText.getText().toString().trim());
                timerText.setText(String.valueOf(currentCount - 1)); // decrement count first.

                if (elapsedSeconds == durationSeconds) {
                    closeButton.setVisibility(View.VISIBLE);
                } else {
                    startCountdown(context);
                }
            }
        });
    }

    private void setFullScreen(Context context) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copying the current attributes first keeps the window's other settings and overrides
        // only the size.
        layoutParams.copyFrom(this.getWindow().getAttributes());
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        this.getWindow().setAttributes(layoutParams);
    }
}
