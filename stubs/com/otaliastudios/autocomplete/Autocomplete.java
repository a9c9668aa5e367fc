// Stand-in for the Autocomplete library (not served by the registry): only the members this app calls.
package com.otaliastudios.autocomplete;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

public class Autocomplete<T> {

    private final EditText source;
    private final AutocompletePolicy policy;
    private final RecyclerViewPresenter<T> presenter;
    private final AutocompleteCallback<T> callback;
    private final PopupWindow popup;

    public static <T> Builder<T> on(EditText source) {
        return new Builder<>(source);
    }

    private Autocomplete(Builder<T> builder) {
        source = builder.source;
        policy = builder.policy;
        presenter = builder.presenter;
        callback = builder.callback;
        presenter.autocomplete = this;
        popup = new PopupWindow(source.getContext());
        popup.setContentView(presenter.buildView());
        popup.setBackgroundDrawable(builder.background);
        popup.setElevation(builder.elevation);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        source.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (policy.shouldShowPopup(s)) {
                    show(policy.getQuery(s));
                } else {
                    hide();
                }
            }
        });
    }

    private void show(CharSequence query) {
        presenter.onQuery(query);
        if (!popup.isShowing()) {
            popup.setWidth(source.getWidth());
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.showAsDropDown(source);
            callback.onPopupVisibilityChanged(true);
        }
    }

    private void hide() {
        if (popup.isShowing()) {
            popup.dismiss();
            callback.onPopupVisibilityChanged(false);
        }
    }

    /**
     * The callback's boolean result is ignored in this stub, and the popup always closes after a
     * click. In the library, the popup is dismissed only when onPopupItemClicked returns true.
     */
    void onItemClicked(T item) {
        callback.onPopupItemClicked(source.getText(), item);
        hide();
    }

    public static class SimplePolicy implements AutocompletePolicy {

        @Override
        public boolean shouldShowPopup(CharSequence text) {
            return text.length() > 0;
        }

        @Override
        public CharSequence getQuery(CharSequence text) {
            return text;
        }
    }

    public static class Builder<T> {

        private final EditText source;
        private AutocompletePolicy policy;
        private RecyclerViewPresenter<T> presenter;
        private Drawable background;
        private AutocompleteCallback<T> callback;
        private float elevation;

        private Builder(EditText source) {
            this.source = source;
        }

        public Builder<T> with(AutocompletePolicy policy) {
            this.policy = policy;
            return this;
        }

        public Builder<T> with(RecyclerViewPresenter<T> presenter) {
            this.presenter = presenter;
            return this;
        }

        public Builder<T> with(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder<T> with(AutocompleteCallback<T> callback) {
            this.callback = callback;
            return this;
        }

        public Builder<T> with(float elevation) {
            this.elevation = elevation;
            return this;
        }

        public Autocomplete<T> build() {
            return new Autocomplete<>(this);
        }
    }
}
