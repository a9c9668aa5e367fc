package com.peldebex.nawaf.yugiohdeckbuilder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.App;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.VisitorActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an account on the deck server; the new user is then logged in like LoginFragment does.
 */
public class RegisterFragment extends Fragment {
    private EditText usernameField;
    private EditText emailField;
    private EditText passwordField;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.register_fragment, container, false);
        usernameField = (EditText) rootView.findViewById(R.id.register_username_editText);
        emailField = (EditText) rootView.findViewById(R.id.register_email_editText);
        passwordField = (EditText) rootView.findViewById(R.id.register_password_editText);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // The spinner stays hidden until a request is in flight; both response callbacks hide it
        // again.
        progressBar.setVisibility(View.GONE);
        rootView.findViewById(R.id.register_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
                // Only emptiness is checked here. A username of spaces passes this check but is
                // trimmed to empty before it is sent.
                if (TextUtils.isEmpty(usernameField.getText()) || TextUtils.isEmpty(emailField.getText())
                        || TextUtils.isEmpty(passwordField.getText())) {
                    Toast.makeText(getContext(), R.string.inputEmpty, Toast.LENGTH_SHORT).show();
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                register();
            }
        });
        return rootView;
    }

    private void register() {
        // The callbacks use this context rather than calling getContext() when the reply arrives.
        final Context context = getContext();
        AndroidNetworking.post("https://server.example/ygodeck/server-db/register_user.php")
                .addBodyParameter("username", usernameField.getText().toString().trim())
                .addBodyParameter("email", emailField.getText().toString().trim())
                .addBodyParameter("password", passwordField.getText().toString())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE);
                        try {
                            if (response.getString("state").equals("success")) {
                                // The fields are read again when the reply arrives, so any text
                                // edited during the request is what gets saved.
                                Utils.AppPreferences.saveLogin(context, usernameField.getText().toString().trim(), passwordField.getText().toString());
                                App.setCurrentUser(UserAccount.fromJson(response));
                                Toast.makeText(context, R.string.register_success, Toast.LENGTH_SHORT).show();
                                // Only the visitor screen moves on to the main screen; any other
                                // host stays where it is.
                                if (getActivity() instanceof VisitorActivity)
                                    ((VisitorActivity) getActivity()).goToMain();
                            } else if (response.getString("error_msg").equals("user already exists")) {
                                Toast.makeText(context, R.string.register_userExists, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, R.string.unkownError, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(context, R.string.unkownError, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Any network or parse failure of the request ends up here.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, R.string.noResponseFromServer_checkInternetConn, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
