// Stand-in for ShineButton (not served by the registry): only the members this app calls.
package com.sackcentury.shinebuttonlib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ShineButton extends ImageView {

    private boolean checked;

    public ShineButton(Context context) {
        super(context);
        init();
    }

    public ShineButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setChecked(false);
        setOnClickListener(null);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(checked);
        setAlpha(checked ? 1f : 0.4f);
    }

    // a click toggles the checked state before the listener runs
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setChecked(!checked);
                if (listener != null) {
                    listener.onClick(view);
                }
            }
        });
    }
}
