/*
 * Home screen. It sends a user without a stored login to registration and otherwise offers buttons
 * that open the credit purchase, charge, order list and operator service screens. A stored shop
 * name, if there is one, becomes the title.
 */
package com.lorsalin.hezarsharj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		overrideFonts(getApplicationContext(), findViewById(R.id.mainLayout1));
		// A login string of fewer than 10 characters counts as not registered. The new-task and
		// clear-task flags empty the task, so Back does not return here.
		if (GetMobileAndPass() == null || GetMobileAndPass().length() < 10) {
			Intent intent = new Intent(this, RegisterMobileActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

			startActivity(intent);
		}

		// A saved shop name replaces the default title in the top bar; a missing or empty one
		// leaves the title as it is.
		String title = LoadString("shop_name",this);
		if(title != null && title.length()>0){
			SetTitleInTopBar(title);
		}
	}

	public void purchaseCredit(View v) {
		Intent intent = new Intent(this, PurchaseCreditActivity.class);
		startActivity(intent);

	}

	public void purchaseCharj(View v) {
		Intent intent = new Intent(this, SelectOperatorActivity.class);
		startActivity(intent);

	}

	public void goToOrderList(View v) {
		Intent intent = new Intent(this, OrderListActivity.class);
		startActivity(intent);
	}

	public void goToOperatorServices(View v) {
		Intent intent = new Intent(this, OpServicesOpsActivity.class);
		startActivity(intent);
	}

}
