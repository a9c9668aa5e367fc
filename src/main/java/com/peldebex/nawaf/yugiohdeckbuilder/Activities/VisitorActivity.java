/*
 * Entry screen that lets a visitor switch between a login fragment and a registration fragment in
 * one container, or skip to MainActivity. An intent extra picks the first fragment, and one toggle
 * label then swaps the fragments on each tap.
 */
package com.peldebex.nawaf.yugiohdeckbuilder.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.peldebex.nawaf.yugiohdeckbuilder.LoginFragment;
import com.peldebex.nawaf.yugiohdeckbuilder.R;
import com.peldebex.nawaf.yugiohdeckbuilder.RegisterFragment;

public class VisitorActivity extends AppCompatActivity {
    /**
     * Its text names the fragment the next tap will show, and isLoginMode reads that text back as
     * the toggle state.
     */
    private TextView registerLoginText;
    private TextView laterText;

    private void initViews() {
        registerLoginText = findViewById(R.id.registerLogin);
        laterText = findViewById(R.id.laterButton);
        laterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Later selected
                Intent intent = new Intent(VisitorActivity.this, MainActivity.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so pressing Back in
                // MainActivity does not return here.
                finish();
            }
        });
        registerLoginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the label reads login, the login fragment is shown and the label flips to
                // register. Otherwise the reverse happens, so after a tap the label names the
                // other fragment.
                if (isLoginMode()) {
                    registerLoginText.setText(R.string.register);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new LoginFragment())
                            .commit();
                } else {
                    registerLoginText.setText(R.string.login);
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, new RegisterFragment())
                            .commit();
                }
            }
        });
    }

    private boolean isLoginMode() {
        return registerLoginText.getText().toString().equals(getString(R.string.login));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is fixed to English here, whatever the device setting is.
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase, "en"));
    }

    public void goToMain() {
        startActivity(new Intent(VisitorActivity.this, MainActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitor_activity);
        initViews();
        // A missing extras bundle or a missing isLogin key falls back to the registration
        // fragment, and in that case the label keeps the text set in the layout.
        boolean isLogin = false;
        if (getIntent().getExtras() != null) {
            isLogin = getIntent().getExtras().getBoolean("isLogin", false);
        }
        if (isLogin) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new LoginFragment()).commit();
            registerLoginText.setText(R.string.register);
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new RegisterFragment()).commit();
        }
    }
}
