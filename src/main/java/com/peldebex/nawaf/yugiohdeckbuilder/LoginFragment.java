/*
 * Logs a user in by posting the typed id and password to a server and acting on its JSON reply.
 * onAttach stores the context, and onCreateView inflates the layout and calls bindViews to wire
 * the fields and button. A tap hides the keyboard, checks that both fields are filled, shows a
 * progress bar and sends the request. A reply whose "state" is "success" goes to onLoginSuccess,
 * which saves the credentials, sets the current user and notifies the host activity. Any other
 * state goes to handleLoginError.
 */
package com.peldebex.nawaf.yugiohdeckbuilder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.App;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.MainActivity;
import com.peldebex.nawaf.yugiohdeckbuilder.Activities.VisitorActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  A fragment that makes a request to server and handle its response to start authentication process of
 *  the user.
 */

public class LoginFragment extends Fragment {
    /**
     * Set in onCreateView before bindViews, which looks up every view through it.
     */
    private View rootView;
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private ProgressBar progressBar;
    /**
     * Set in onAttach, which runs before onCreateView. All toasts here use it.
     */
    private Context context;

    /**
     * A method to handle a failed login response from the server.
     */
    private void handleLoginError(JSONObject response) throws JSONException {
        // A missing "error_msg" throws JSONException, which the response handler catches and
        // reports as an unknown error.
        String msg = response.getString("error_msg");
        int resStr;

        // Only this exact message gets the specific toast; any other message gets the generic
        // error.
        if (msg.equals("invalid user or password")) {
            resStr = R.string.login_usernamePassword_incorrect;
        }
        else {
            resStr = R.string.unkownError;
        }
        Toast.makeText(context, resStr, Toast.LENGTH_SHORT).show();
    }


    /**
     * @return true if all edittext views are filled and false otherwise.
     */
    private boolean validateInput() {
        if (isInputEmpty()) {
            Toast.makeText(context, R.string.inputEmpty, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }


    /**
     * A helper method to check whether any edittext view is left empty.
     * @return true if any edittext view is empty and false otherwise.
     */
    private boolean isInputEmpty() {
        // TextUtils.isEmpty only checks for null or zero length, so a field holding just spaces
        // counts as filled.
        return TextUtils.isEmpty(usernameField.getText()) ||
                TextUtils.isEmpty(passwordField.getText());
    }


    /**
     * A helper method to get references to views in the fragment and fill in the saved username.
     */
    private void bindViews() {
        usernameField = (EditText) rootView.findViewById(R.id.login_usernameOrEmail_editText);
        passwordField = (EditText) rootView.findViewById(R.id.login_password_editText);
        loginButton = (Button) rootView.findViewById(R.id.login_submit);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        // Stays hidden until a request is sent, and is hidden again in both callbacks.
        progressBar.setVisibility(View.GONE);
        // Only the username is prefilled from the saved account; the password field stays empty.
        UserAccount account = Utils.AppPreferences.getSavedAccount(context);
        if (account != null) {
            usernameField.setText(account.getUid());
        }
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideKeyboard(getActivity());
                // Invalid input returns before the progress bar shows, so no request is sent.
                if (!validateInput()) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                AndroidNetworking.post("https://server.example/ygodeck/server-db/verify_user.php")
                        .addBodyParameter("uid", usernameField.getText().toString())
                        .addBodyParameter("password", passwordField.getText().toString())
                        .build()
                        .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onError(ANError anError) {
                        // Runs when the request fails or no reply arrives. The bar is hidden and
                        // the user is told to check the connection.
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(context, R.string.noResponseFromServer_checkInternetConn, Toast.LENGTH_SHORT).show();
                        Log.d("login" , "error: " + anError.getErrorDetail());
                    }


                    @Override
                    public void onResponse(JSONObject response) {
                        progressBar.setVisibility(View.GONE); // stop the progress bar
                        Log.d("login", response.toString());
                        try {
                            // A reply without "state" throws here and ends in the catch below. Any
                            // value other than "success" counts as an error.
                            if (response.getString("state").equals("success")) {
                                onLoginSuccess(response);
                            } else {
                                handleLoginError(response);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("login", "error: jsonException");
                            Toast.makeText(context, R.string.unkownError, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }


    /**
     * A method to run after the user gets logged in successfully.
     */
    private void onLoginSuccess(JSONObject response) throws JSONException {
        // The user is parsed before anything is saved. If parsing throws, the credentials are not
        // stored and no user is set.
        UserAccount loggedUser = UserAccount.fromJson(response);
        // save login credentials to preferences
        Utils.AppPreferences.saveLogin(context, usernameField.getText().toString(), passwordField.getText().toString());
        App.setCurrentUser(loggedUser);
        // What happens next depends on the host. In any other activity, only the toast below runs.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).onUserLoggedIn();
        } else if (getActivity() != null && getActivity() instanceof VisitorActivity){
            ((VisitorActivity) getActivity()).goToMain();
        }
        Toast.makeText(context, R.string.login_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a MainActivity with an action bar gets the login title and the onLoginScreenShown
        // call.
        if (context instanceof MainActivity) {
            if (((MainActivity) context).getSupportActionBar() != null) {
                ((MainActivity) getContext()).getSupportActionBar().setTitle(R.string.login);
                ((MainActivity) getContext()).onLoginScreenShown();
            }
        }

        // Inflated without attaching to the container; the fragment manager adds the returned
        // view.
        rootView = inflater.inflate(R.layout.login_fragment, container , false);
        bindViews();
        return rootView;
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);
        this.context = c;
    }
}
