/*
 * Registers the device's mobile number in two steps. The register button sends the number and an
 * install code to Server.Register, and the submit button sends the number and a five-character
 * code to Server.VerifyMobile. Each step runs in its own AsyncTask behind a progress dialog. The
 * mobileNo field links the steps: it is set before verification starts and read when the result
 * comes back. A successful verification saves the account values to storage and restarts the app
 * at MainActivity with a fresh task.
 */
package com.lorsalin.hezarsharj;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalin.hezarsharj.dataentities.OperationResult;
import com.lorsalin.hezarsharj.dataentities.VerifyResult;

public class RegisterMobileActivity extends BaseActivity {

    EditText mobileET, verifyCodeET, shopAddressET;
    Button regBtn, submitBtn;
    TextView outputTV;
    /**
     * Set on the UI thread before the verify task starts, so the saved value is the number that
     * was actually verified.
     */
    String mobileNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_mobile);

        // Outside the marketers version, the install code field is hidden and usually left empty.
        if (!MARKETERS_VERSION)
            findViewById(R.id.serialET).setVisibility(View.GONE);

        overrideFonts(getApplicationContext(), findViewById(R.id.mainLayout1));

        InitControls();
    }

    private void InitControls() {
        //Register
        regBtn = (Button) findViewById(R.id.regBtn);
        mobileET = (EditText) findViewById(R.id.mobileET);
        outputTV = (TextView) findViewById(R.id.outputTV);
        shopAddressET = (EditText) findViewById(R.id.serialET);
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isValidPhoneNumber(mobileET.getText().toString()))
                    mobileET.setError(getString(R.string.invalid_mobile_no));
                else {
                    // The install code field is hidden outside the marketers version, so an empty code only shows an error
                    if (shopAddressET.getText().toString().length() == 0) {
                        shopAddressET.setError("کد نصب را وارد کنید");
                    }

                    RegisterMobileTask regTask = new RegisterMobileTask();
                    // The order is mobile, then install code, matching params[0] and params[1] in
                    // Server.Register.
                    regTask.execute(mobileET.getText().toString(), shopAddressET.getText().toString());
                }
            }
        });

        //Verify
        submitBtn = (Button) findViewById(R.id.submitBtn);
        verifyCodeET = (EditText) findViewById(R.id.verifyCodeET);
        submitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The code must be exactly 5 characters; this is checked before the mobile number.
                if (verifyCodeET.getText().length() != 5) {

                    verifyCodeET.setError(getString(R.string.invalid_verify_code));
                } else if (!isValidPhoneNumber(mobileET.getText().toString())) {

                    mobileET.setError(getString(R.string.invalid_mobile_no));
                } else {

                    // Captured here so later edits to the field cannot change which number gets
                    // saved.
                    mobileNo = mobileET.getText().toString();

                    VerifyMobileTask task = new VerifyMobileTask();
                    task.execute(mobileNo, verifyCodeET.getText().toString());
                }
            }
        });
    }

    private class RegisterMobileTask extends AsyncTask<String, Void, OperationResult> {
        private Server server;
        private ProgressDialog Dialog = new ProgressDialog(RegisterMobileActivity.this);

        @Override
        protected void onPreExecute() {

            server = new Server(RegisterMobileActivity.this);
            Dialog.setMessage("لطفا کمی صبر کنید");
            Dialog.show();
        }

        @Override
        protected OperationResult doInBackground(String... params) {

            // Runs on a worker thread; onPostExecute gets the result back on the UI thread.
            return server.Register(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(OperationResult result) {

            Dialog.dismiss();
            // Success shows the message in the success color, and failure shows it in the error
            // color on the same view.
            if (result.getSuccess()) {
                TextView outputView = (TextView)findViewById(R.id.outputTV);
                outputView.setText(result.getMessage());
                outputView.setTextColor(getResources().getColor(R.color.success_accent));

                // Reads the field as it is when the task finishes; the verify click sets mobileNo
                // again before verifying.
                mobileNo = mobileET.getText().toString();
            } else {

                TextView outputView = (TextView)findViewById(R.id.outputTV);
                outputView.setText(result.getMessage());
                outputView.setTextColor(getResources().getColor(R.color.error_accent));
            }
        }
    }

    private class VerifyMobileTask extends AsyncTask<String, Void, VerifyResult> {
        private Server server;
        private ProgressDialog Dialog = new ProgressDialog(RegisterMobileActivity.this);

        @Override
        protected void onPreExecute() {

            server = new Server(RegisterMobileActivity.this);
            Dialog.setMessage("لطفا کمی صبر کنید");
            Dialog.show();
        }

        @Override
        protected VerifyResult doInBackground(String... params) {

            return server.VerifyMobile(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(VerifyResult verifyResult) {
            Dialog.dismiss();
            if (verifyResult.getSuccess()) {
                // The "mobile" key stores the number and the returned password as one string, for
                // example "0912..." plus "ab" gives "0912...ab".
                SaveString("mobile", mobileNo + verifyResult.getPassword(), RegisterMobileActivity.this);
                SaveString("shop_name", verifyResult.getShop_name(), RegisterMobileActivity.this);
                SaveString("shop_address", verifyResult.getShop_adress(), RegisterMobileActivity.this);
                // The shop id from the server is saved under the install_code key.
                SaveString("install_code", verifyResult.getShop_id(), RegisterMobileActivity.this);


                Intent intent = new Intent(RegisterMobileActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK drops the registration screen from the back stack, so
                // Back cannot return to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {

                // Uses the outputTV field, which holds the same view that RegisterMobileTask looks
                // up by id.
                outputTV.setText(verifyResult.getMessage());
                outputTV.setTextColor(getResources().getColor(R.color.error_accent));
            }
        }
    }
}
