/*
 * Runs the login screen. onCreate restores saved credentials from the "UserInfo" preferences and
 * starts NewsJob; the login button runs validate, and then LoginJob calls Http.login off the main
 * thread. One second after the reply, a reply of more than eight lines goes to onLoginSuccess,
 * which copies its fields into static Util fields, saves or clears the credentials, opens
 * TransferActivity and finishes. Any other reply goes to onLoginFailed, which shows the first line
 * or a generic message.
 */
package ralnorex.microreseller;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private static final int REQUEST_SIGNUP = 0;
    TextView _error, _news;
    Button _loginButton;
    EditText _usernameText;
    EditText _passwordText;
    CheckBox _save;
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        _error = (TextView) findViewById(R.id.login_error);
        _news = (TextView) findViewById(R.id.login_news);
        _usernameText = (EditText) findViewById(R.id.input_username);
        _passwordText = (EditText) findViewById(R.id.input_password);
        _loginButton = (Button) findViewById(R.id.btn_login);
        _save = (CheckBox) findViewById(R.id.btn_save);

        TextView _schemeText = (TextView) findViewById(R.id.scheme_text);
        _schemeText.setSelected(true);

        new NewsJob().execute();

        SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);
        _usernameText.setText(settings.getString("username", ""));
        _passwordText.setText(settings.getString("password", ""));
        // A saved non-empty username means saving was chosen last time, so the box starts checked.
        if (!settings.getString("username", "").equals("")) _save.setChecked(true);

        _loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
    }

    public void login() {
        Log.d(TAG, "Login");

        // validate has already marked the bad fields, so the message here is only a general
        // prompt.
        if (!validate()) {
            onLoginFailed(new String[]{"Kindly fill in all the details"});
            return;
        }

        // Stays disabled until onLoginFailed re-enables it; on success the activity finishes
        // instead.
        _loginButton.setEnabled(false);

        progressDialog = new ProgressDialog(MainActivity.this,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Authenticating...");
        progressDialog.show();

        String username = _usernameText.getText().toString();
        String password = _passwordText.getText().toString();

        new LoginJob().execute(username, password);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SIGNUP) {
            if (resultCode == RESULT_OK) {
                this.finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of closing the login screen.
        moveTaskToBack(true);
    }

    /**
     * Expects at least nine elements, as LoginJob checks: indexes 0 to 7 are status values, 8 is
     * news, and any further elements are services.
     */
    public void onLoginSuccess(String[] login) {
        Toast.makeText(getBaseContext(), "Login Successful...", Toast.LENGTH_LONG).show();

        Util.username = _usernameText.getText().toString();
        Util.password = _passwordText.getText().toString();

        // Indexes 0, 3 and 5 each fill two Util fields, one under the older name and one under the
        // status name.
        Util.balance = login[0];
        Util.creditAllowed = login[3];
        Util.clientBalance = login[5];

        Util.statusFund = login[0];
        Util.statusCredit = login[1];
        Util.statusBalance = login[2];
        Util.statusFreeUnits = login[3];
        Util.statusProcessingUnits = login[4];
        Util.statusFreeMoney = login[5];
        Util.nextInvested = Util.getInt(login[6]);
        Util.top10 = login[7];

        if (login.length > 8)
            Util.news = login[8];

        // With exactly nine elements the services array is empty; each further element is one
        // service.
        Util.services = new String[login.length - 9];

        for (int i = 0; i < Util.services.length; ++i) {
            String[] service = login[i + 9].split("\t");
            // A service line "Name\t1.5" stores "Name" in services and maps Name to 1.5 in
            // exchangeRate. A line with no tab, or with a rate for which Util.getDouble returns
            // null, is kept whole as the service name.
            if (service.length > 1) {
                Double rate = Util.getDouble(service[1]);
                if (rate != null) {
                    login[i + 9] = service[0];
                    Util.exchangeRate.put(service[0], rate);
                }
            }

            Util.services[i] = login[i + 9];
        }

        boolean saveBool = _save.isChecked();
        SharedPreferences settings = getSharedPreferences("UserInfo", MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        // An unchecked box overwrites the saved values with empty strings, so the next start shows
        // blank fields. commit writes synchronously.
        editor.putString("username", saveBool ? Util.username : "");
        editor.putString("password", saveBool ? Util.password : "");
        editor.commit();

        Intent demoIntent = new Intent(this, TransferActivity.class);
        startActivity(demoIntent);
        // Set so that a NewsJob reply arriving after login does not write to this screen.
        Util.loginDone = true;
        finish();
    }

    public void onLoginFailed(String[] error) {
        // Null comes from a network failure. Otherwise the first element is shown, for example
        // "Wrong Username/Password" from Http.login or the first line of a short reply.
        String errorTxt = (error == null || error.length < 1) ? "An error ocurred, Please try again..." : error[0];

        Toast.makeText(getBaseContext(), "Login Failed - " + errorTxt, Toast.LENGTH_LONG).show();
        _error.setTextColor(Color.RED);
        _error.setText(errorTxt);
        _loginButton.setEnabled(true);
    }

    /**
     * Both fields are checked even when the first one fails, so both errors show together; each
     * must be 1 to 200 characters long.
     */
    public boolean validate() {
        boolean valid = true;

        String username = _usernameText.getText().toString();
        String password = _passwordText.getText().toString();

        if (username.isEmpty() || username.length() > 200) {
            _usernameText.setError("Enter a valid Username");
            valid = false;
        } else {
            _usernameText.setError(null);
        }

        if (password.isEmpty() || password.length() > 200) {
            _passwordText.setError("Enter a valid Password");
            valid = false;
        } else {
            _passwordText.setError(null);
        }

        return valid;
    }

    class LoginJob extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String[] params) {
            // Runs off the main thread. Returns null on failure, a one-element message for fewer
            // than three lines, or otherwise every reply line.
            return Http.login("http://reseller.example:84/resellerapi2/login.jsp", params[0], params[1]);
        }

        @Override
        protected void onPostExecute(final String[] message) {
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            // On complete call either onLoginSuccess or onLoginFailed
                            if (message != null && message.length > 8)
                                onLoginSuccess(message);
                            else onLoginFailed(message);

                            // Dismissed after the callback, even when onLoginSuccess has already
                            // finished the activity.
                            progressDialog.dismiss();
                        }
                    }, 1000);
        }
    }

    class NewsJob extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String[] params) {
            // An empty data array means no body and no Content-Type. The whole reply, with line
            // breaks removed, becomes the news text.
            return Http.send("http://reseller.example:84/resellerapi2/news.jsp", new String[][]{}, null);
        }

        @Override
        protected void onPostExecute(final String message) {
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            // Skipped once login has succeeded, or when the fetch failed and
                            // returned null.
                            if (message != null && !Util.loginDone)
                                _news.setText(message);
                        }
                    }, 1000);
        }
    }
}
