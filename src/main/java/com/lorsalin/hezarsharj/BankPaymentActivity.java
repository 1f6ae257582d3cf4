/*
 * Screen that sends a bank payment page to an external viewer: it reads the URL from the EXTRA_URL
 * extra and starts an ACTION_VIEW intent for it.
 */
package com.lorsalin.hezarsharj;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class BankPaymentActivity extends BaseActivity {
	String callbackUrlWallet;
	String callbackUrlCharge;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bank_payment);
		overrideFonts(getApplicationContext(), findViewById(R.id.mainLayout1));
		callbackUrlWallet = getString(R.string.bank_payment_callback_wallet);
		callbackUrlCharge = getString(R.string.bank_payment_callback_charge);
		
	       //Get extras
         Bundle extras = getIntent().getExtras();
         String url = extras.getString(EXTRA_URL);

         //Start Bank payment site
         Intent i = new Intent(android.content.Intent.ACTION_VIEW);
         // startActivity throws if no installed app can view the URL's scheme.
         i.setData(Uri.parse(url));
         startActivity(i);

	}
	
}
