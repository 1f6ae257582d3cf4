/*
 * Lets the user pick one of five credit amounts and pay for it through one of two banks. The
 * chosen amount lives in the amount field, starts at 50000, and changes with each price button
 * click. payByBank passes the stored mobile-and-password string, the amount and a bank code to
 * BankPaymentRequest. That task calls Server.PurchaseCredit off the UI thread. On success it opens
 * the returned URL with a view intent; otherwise it shows the server message in outputTV in the
 * error color.
 */
package com.lorsalin.hezarsharj;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorsalin.hezarsharj.dataentities.PaymentRequestResult;

public class PurchaseCreditActivity extends BaseActivity {

    int amount;
    Button[] priceBtns;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_credit);

        overrideFonts(getApplicationContext(), findViewById(R.id.mainLayout1));

        // Default used when the user pays without clicking a price button; no button is
        // highlighted for it.
        amount = 50000;

        // The array is sized to the five price buttons, and priceBtnClicked's loop depends on all
        // five being filled.
        priceBtns = new Button[5];
        priceBtns[0] = (Button)findViewById(R.id.p2kBtn);
        priceBtns[1] = (Button)findViewById(R.id.p5kBtn);
        priceBtns[2] = (Button)findViewById(R.id.p10kBtn);
        priceBtns[3] = (Button)findViewById(R.id.p20kBtn);
        priceBtns[4] = (Button)findViewById(R.id.p50kBtn);
    }

    public void priceBtnClicked(View v)
    {
        // The button's tag is parsed as an integer and multiplied by 10, so tag "2000" gives
        // 20000; a non-numeric tag throws NumberFormatException.
        amount = Integer.parseInt(v.getTag().toString()) * 10;
        Button button = (Button)v;
        // Every button is reset to the normal text color first, so only the one just clicked stays
        // orange.
        for (int i=0; i<5; i++)
        {
            priceBtns[i].setTextColor(getResources().getColor(R.color.btn_txt_color));
        }
        button.setTextColor(getResources().getColor(android.R.color.holo_orange_dark));
    }

    public void payByBank(View view) {

        String bank;
        // Only the Mellat button maps to bank code "1"; any other view that calls this handler
        // sends "2".
        if (view.getId() == R.id.payByMellatBtn) {

            bank = "1";
        } else {

            bank = "2";
        }

        BankPaymentRequest bpr = new BankPaymentRequest();
        // The argument order (mobile-and-pass, amount, bank) must match the indexes doInBackground
        // reads.
        bpr.execute(GetMobileAndPass(), Integer.toString(amount), bank);
    }

    private class BankPaymentRequest extends AsyncTask<String, Void, PaymentRequestResult> {
        private Server server;
        /**
         * Created with the task, shown in onPreExecute and dismissed in onPostExecute, so each
         * task instance runs one request.
         */
        private ProgressDialog Dialog = new ProgressDialog(PurchaseCreditActivity.this);
        private String mobile;
        private String amount;
        private String bank;

        @Override
        protected void onPreExecute() {

            // The Server is built on the UI thread before doInBackground uses it.
            server = new Server(PurchaseCreditActivity.this);
            Dialog.setMessage("لطفا کمی صبر کنید");
            Dialog.show();
        }

        @Override
        protected PaymentRequestResult doInBackground(String... params) {

            // Runs on a worker thread, so it must not touch views.
            return server.PurchaseCredit(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(PaymentRequestResult result) {

            Dialog.dismiss();
            // On success the payment page is handed to whatever app handles the URL; this activity
            // stays on the back stack.
            if (result.getSuccess()) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(result.getUrl()));
                startActivity(intent);
            } else {

                TextView outputView = (TextView) findViewById(R.id.outputTV);
                outputView.setText(result.getMessage());
                outputView.setTextColor(getResources().getColor(R.color.error_accent));
            }
        }
    }
}
