/*
 * Shows the operator choice screen. Each of four buttons opens the matching purchase activity on
 * top of it, and the toolbar home button navigates up to the parent screen.
 */
package com.lorsalin.hezarsharj;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

public class SelectOperatorActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_select_operator);


		overrideFonts(this.getApplicationContext(), findViewById(R.id.mainLayout1));
	}


	/**
	 * Public with a single View argument so a layout onClick attribute can call it. The other
	 * three handlers have the same shape and put no extras on the intent.
	 */
	public void purchaseIrancel(View v)
	{
		Intent intent = new Intent(this, PurchaseIrancelActivity.class);
		this.startActivity(intent);
	}

	public void purchaseMci(View v)
	{
		Intent intent = new Intent(this, PurchaseMciActivity.class);
		this.startActivity(intent);
	}

	public void purchaseRightel(View v)
{
	Intent intent = new Intent(this, PurchaseRightelActivity.class);
	this.startActivity(intent);
}

	public void purchaseTaliya(View v)
	{
		Intent intent = new Intent(this, PurchaseTaliyaActivity.class);
		this.startActivity(intent);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home item is consumed here. Any other id goes to the base class, and its answer
		// is returned.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
