/*
 * Lets a logged-in reseller send an amount of a chosen service to a customer account, then shows
 * the reply and the new balance. onCreate fills the screen from Util's static balance and services
 * and wires the button to transfer(). transfer() validates the fields, disables the button, shows
 * a progress dialog and starts TransferJob. One second after the background call returns, its
 * result reaches onTransferDone on the main thread, which re-enables the button before the dialog
 * is dismissed.
 */
package ralnorex.microreseller;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class TransferActivity extends AppCompatActivity {
    private static final String TAG = "TransferActivity";
    TextView _balance, _message;
    Spinner _service;
    EditText _accountText;
    EditText _amountText;
    EditText _commentsText;
    Button _transferButton;
    /**
     * Kept in a field so the job's callback can dismiss it; the disabled button stops a second job
     * from replacing it first.
     */
    ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);

        _balance = (TextView) findViewById(R.id.transfer_balance);
        _message = (TextView) findViewById(R.id.transfer_message);
        _service = (Spinner) findViewById(R.id.transfer_service);
        _accountText = (EditText) findViewById(R.id.input_account);
        _amountText = (EditText) findViewById(R.id.input_amount);
        _commentsText = (EditText) findViewById(R.id.input_comments);
        _transferButton = (Button) findViewById(R.id.btn_transfer);

        // Read once here; later changes reach the label only through onTransferDone.
        _balance.setText("Balance: " + Util.balance);
        _service.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, Util.services));

        _transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transfer();
            }
        });
    }

    public void transfer() {
        Log.d(TAG, "Transfer");

        // A failed check starts nothing and leaves the button enabled for a retry.
        if (!validate()) return;

        _transferButton.setEnabled(false);

        progressDialog = new ProgressDialog(TransferActivity.this,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Transferring...");
        progressDialog.show();

        // Arguments go in the order TransferJob reads them: account, amount text, service,
        // comments.
        new TransferJob().execute(_accountText.getText().toString(), _amountText.getText().toString(),
                (String) _service.getSelectedItem(), _commentsText.getText().toString());
    }

    public void onTransferDone(String[] answer) {
        // A null or empty answer means the call failed, and the balance is kept. Otherwise
        // {"Done", "900.00"} shows "Done" and sets the label to "Balance: 900.00", while {"Done"}
        // changes only the message.
        if (answer == null || answer.length < 1) {
            _message.setText("An error ocurred, Please try again...");
        } else {
            _message.setText(answer[0]);
            if (answer.length > 1) {
                Util.balance = answer[1];
                _balance.setText("Balance: " + Util.balance);
            }
        }
        _transferButton.setEnabled(true);
    }

    /**
     * Both fields are checked so that every error shows at once. Any amount Util.getDouble can
     * parse passes, whatever its sign or size.
     */
    public boolean validate() {
        boolean valid = true;

        if (_accountText.getText().toString().isEmpty()) {
            _accountText.setError("Enter the customer's account");
            valid = false;
        } else {
            _accountText.setError(null);
        }

        if (Util.getDouble(_amountText.getText().toString()) == null) {
            _amountText.setError("Enter a valid Amount");
            valid = false;
        } else {
            _amountText.setError(null);
        }

        return valid;
    }

    class TransferJob extends AsyncTask<String, Void, String[]> {
        @Override
        protected String[] doInBackground(String[] params) {
            // params[1] parses because validate() accepted the same text before execute.
            return Http.transfer("http://reseller.example:84/resellerapi2/transfer.jsp", Util.username, Util.password,
                    params[0], Util.getDouble(params[1]), params[2], params[3]);
        }

        @Override
        protected void onPostExecute(final String[] answer) {
            // onPostExecute runs on the main thread, so this Handler posts there, and the reply
            // appears one second later.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            onTransferDone(answer);
                            progressDialog.dismiss();
                        }
                    }, 1000);
        }
    }
}
