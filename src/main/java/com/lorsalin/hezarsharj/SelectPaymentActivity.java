/*
 * Reads an order (target mobile, operator, amount, count) from the starting intent and lets the
 * user pay for it by bank, by wallet or by SMS. The bank and wallet paths run a Server request on
 * an AsyncTask behind a progress dialog. Afterwards they either open the returned payment URL or
 * write the server message into outputTV. The SMS path builds an order code and hands it to the
 * messaging app. Every path reads the four fields set in onCreate, so it must run after it.
 */
package com.lorsalin.hezarsharj;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorsalin.hezarsharj.dataentities.OperationResult;
import com.lorsalin.hezarsharj.dataentities.PaymentRequestResult;

import java.util.HashMap;
import java.util.Locale;

public class SelectPaymentActivity extends BaseActivity {
	String targetMobile;
	String operator;
	int amount;
	int count;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_payment);
		 
		overrideFonts(this.getApplicationContext(), findViewById(R.id.mainLayout1));
		
		Intent intent = getIntent();
		// When the extras are absent, count defaults to 1 and amount to 0. The two strings stay
		// null, which shows up as "null" in the SMS code or makes the request fail in Server.
		targetMobile = intent.getStringExtra(EXTRA_TARGET_MOBILE);
		operator = intent.getStringExtra(EXTRA_OPERATOR);
		count = intent.getIntExtra(EXTRA_COUNT, 1);
		amount = intent.getIntExtra(EXTRA_AMOUNT, 0);
		
	}
	
	public void payByMellat(View view)
	{
		// The execute argument is the bank id sent as the bank parameter. A new task is built on
		// each click because an AsyncTask can run only once.
		BankPaymentRequest bp = new BankPaymentRequest();
		bp.execute("1");
	}
	public void payByParsian(View view)
	{
		BankPaymentRequest bp = new BankPaymentRequest();
		bp.execute("2");
	}

	public void payByKpe(View view)
	{
		KpePaymentRequest kpe = new KpePaymentRequest();
		// The empty argument is ignored, since doInBackground reads everything from the activity
		// fields.
		kpe.execute("");
	}

	public void payBySms(View view)
	{
		Uri uri = Uri.parse("smsto:30000000000000");
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", CreateOrderCode());
		startActivity(it);
	}

	/**
	 * The code has a fixed layout: "99", the two-digit operator code, the amount in thousands
	 * padded to four digits, the count padded to two, then the target number. For operator mci,
	 * amount 5000 and count 2 the prefix is 9901000502. An amount of 2500 gives 0002, because the
	 * division drops the remainder. An operator not in the map prints as "null", and an amount of
	 * 10,000,000 or a count of 100 widens its field.
	 */
	public String CreateOrderCode(){
		HashMap<String, String> opCodes = new HashMap<String,String>();
		opCodes.put("irancel","00");
		opCodes.put("mci","01");
		opCodes.put("talia","02");
		opCodes.put("rightel","03");
		opCodes.put("e_irancel","04");
		opCodes.put("ae_irancel","05");
		opCodes.put("w_irancel","06");
		opCodes.put("e_mci","07");
		return String.format(Locale.US,"99%s%04d%02d%s",opCodes.get(operator), amount / 1000,count,targetMobile);
	}
	private class KpePaymentRequest extends AsyncTask<String, Void, OperationResult>
	{
		private Server server;
		/**
		 * The dialog is built when the task is constructed, so the task has to be created on the
		 * UI thread, as the click handlers do.
		 */
		private ProgressDialog Dialog = new ProgressDialog(SelectPaymentActivity.this);


		@Override
		protected void onPreExecute() {
			server = new Server(SelectPaymentActivity.this);
			Dialog.setMessage(getString(R.string.please_wait));
			Dialog.show();
		}
		@Override
		protected OperationResult doInBackground(String... params) {
			// Runs off the UI thread. PurchaseChargeByKpe catches every exception and returns it
			// as an OperationResult, so none escapes into the task.
			return server.PurchaseChargeByKpe(GetMobileAndPass(),Integer.toString(amount), Integer.toString(count),targetMobile,operator);
		}
		
		@Override
		protected void onPostExecute(OperationResult result) {
			
			Dialog.dismiss();
			TextView output = (TextView)findViewById(R.id.outputTV);
			output.setText(result.getMessage());
			if (result.getSuccess())
			{
				output.setTextColor(getResources().getColor(R.color.success_accent));
			}
			else
			{
				output.setTextColor(getResources().getColor(R.color.error_accent));
			}
		}
		
	}
	
	
	private class BankPaymentRequest extends AsyncTask<String, Void, PaymentRequestResult>
	{
		private Server server;
		private String bank;	
		private ProgressDialog Dialog = new ProgressDialog(SelectPaymentActivity.this);


		@Override
		protected void onPreExecute() {
			server = new Server(SelectPaymentActivity.this);
			Dialog.setMessage(getString(R.string.please_wait));
			Dialog.show();
		}
		@Override
		protected PaymentRequestResult doInBackground(String... params) {
			// params[0] is the bank id passed to execute. Amount and count are sent as decimal
			// strings.
			return server.PurchaseChargeByBank(GetMobileAndPass(),Integer.toString(amount), params[0], Integer.toString(count),targetMobile,operator);
		}
		
		@Override
		protected void onPostExecute(PaymentRequestResult result) {
			
			Dialog.dismiss();
			// On success the URL from the reply is opened by whatever app handles ACTION_VIEW. On
			// failure only the message and the error colour change on this screen.
			if (result.getSuccess())
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(result.getUrl()));
				startActivity(intent);
			}
			else {
				TextView output = (TextView)findViewById(R.id.outputTV);
				 output.setText(result.getMessage());
				 output.setTextColor(getResources().getColor(R.color.error_accent));
				}
		}
		
	}
	
}
