/*
 * Shows the user's order history. When Server reports the device online, OrderListLoader asks the
 * server for the order list in the background. If the answer holds valid orders, they are shown
 * and the raw JSON is cached in orders.json. Otherwise, and whenever the device is offline,
 * loadLocal parses the cached JSON with Gson. Rows with a pin get dial buttons whose tags hold
 * ready-made USSD strings. useBtnClick dials the tag of the tapped button, and copyBtnClick copies
 * the pin from its tag to the clipboard.
 */
package com.lorsalin.hezarsharj;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsalin.hezarsharj.dataentities.Order;
import com.lorsalin.hezarsharj.dataentities.OrderAndJson;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class OrderListActivity extends BaseActivity {
	/**
	 * Written by OrderListLoader after a valid server answer and read by loadLocal, so it holds
	 * the last good list.
	 */
	static final String LOCAL_FILE_NAME = "orders.json";

	ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		overrideFonts(getApplicationContext(), findViewById(R.id.mainLayout1));

		listView = (ListView) findViewById(R.id.listView);

		Server server = new Server(this);
		// The online check decides whether the list comes from the server or from the cache.
		if (server.isOnline()) {
			OrderListLoader loader = new OrderListLoader();
			loader.execute("");
		} else {
			loadLocal();
		}
	}

	public void useBtnClick(View v) {
		// The tag already has '#' encoded as %23 from getView, so only "tel:" is added. For
		// example, pin 1234 on rightel gives "tel:*141*1234%23".
		String uri = "tel:" + v.getTag().toString().trim();
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uri));
		startActivity(intent);
	}

	public void copyBtnClick(View v) {
		// The tag holds the order's pin, set in getView when the pin is shown.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("pin", v.getTag().toString()));
	}

	public void loadLocal() {
		// Parses the cached JSON as a list of orders; this is the same JSON the server sent.
		String json = LoadString(LOCAL_FILE_NAME, this);
		Gson g = new Gson();
		Type collectionType = new TypeToken<List<Order>>() {
		}.getType();
		List<Order> ol = g.fromJson(json, collectionType);
		// Only the first order is checked: the list counts as valid when its card code has more
		// than two characters. For example, "mci" has three characters and passes.
		if (ol != null && ol.size() > 0 && ol.get(0).getCard() != null
				&& ol.get(0).getCard().length() > 2) {
			final StableArrayAdapter adapter = new StableArrayAdapter(this,
					android.R.layout.simple_list_item_1, ol);
			listView.setAdapter(adapter);
		} else {
			TextView outputTV = (TextView) findViewById(R.id.outputTV);
			outputTV.setText(getString(R.string.no_items));
		}
	}

	private class StableArrayAdapter extends ArrayAdapter<Order> {

		/**
		 * Maps each order to its list index for getItemId.
		 */
		HashMap<Order, Integer> mIdMap = new HashMap<Order, Integer>();
		HashMap<String, Integer> bgColors = new HashMap<String, Integer>();
		HashMap<String, Integer> fgColors = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId,
				List<Order> objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}

			// Set Colors
			bgColors.put("irancel",
					getResources().getColor(R.color.irancell_bg));
			bgColors.put("talia", getResources().getColor(R.color.taliya_bg));
			bgColors.put("rightel",
					getResources().getColor(R.color.rightel_bg));
			bgColors.put("e_irancel",
					getResources().getColor(R.color.irancell_bg));
			bgColors.put("ae_irancel",
					getResources().getColor(R.color.irancell_bg));
			bgColors.put("w_irancel",
					getResources().getColor(R.color.irancell_bg));
			bgColors.put("e_mci", getResources().getColor(R.color.mci_bg));
			bgColors.put("mci", getResources().getColor(R.color.mci_bg));

			fgColors.put("irancel",
					getResources().getColor(R.color.irancell_fg));
			fgColors.put("talia", getResources().getColor(R.color.taliya_fg));
			fgColors.put("rightel",
					getResources().getColor(R.color.rightel_fg));
			fgColors.put("e_irancel",
					getResources().getColor(R.color.irancell_fg));
			fgColors.put("ae_irancel",
					getResources().getColor(R.color.irancell_fg));
			fgColors.put("w_irancel",
					getResources().getColor(R.color.irancell_fg));
			fgColors.put("e_mci", getResources().getColor(R.color.mci_fg));
			fgColors.put("mci", getResources().getColor(R.color.mci_fg));
		}

		@Override
		public long getItemId(int position) {
			Order item = getItem(position);
			return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			LinearLayout rowView = (LinearLayout) inflater.inflate(
					R.layout.order_list_row, parent, false);

			TextView dateTV = (TextView) rowView.findViewById(R.id.dateTV);
			TextView operatorTV = (TextView) rowView
					.findViewById(R.id.operatorTV);
			TextView priceTV = (TextView) rowView.findViewById(R.id.priceTV);
			TextView pinTV = (TextView) rowView.findViewById(R.id.pinTV);
			TextView phoneNumberTV = (TextView) rowView
					.findViewById(R.id.phoneNumberTV);
			LinearLayout pinLayout = (LinearLayout) rowView
					.findViewById(R.id.pinLayout);

			Order order = getItem(position);

			dateTV.setText(order.getDate());
			operatorTV.setText(order.getCardName());
			priceTV.setText(Integer.toString(order.getAmount()));
			phoneNumberTV.setText(order.getTargetMobile());
			// The pin, its buttons and the copy action appear only for a pin of at least three
			// characters; otherwise the whole pin section is hidden.
			if (order.getPin() != null && order.getPin().length() >= 3) {
				pinTV.setText(order.getPin());

				Button useBtn = (Button) rowView.findViewById(R.id.useBtn);
				Button useWFBtn = (Button) rowView
						.findViewById(R.id.useWonderFulBtn);
				Button copyBtn = (Button) rowView.findViewById(R.id.copyBtn);

				useBtn.setVisibility(View.VISIBLE);
				copyBtn.setVisibility(View.VISIBLE);
				copyBtn.setTag(order.getPin());

				// Each operator has its own USSD prefix; the Irancell and MCI variants (e_irancel,
				// e_mci, ...) use their operator's. Irancell also gets a second code through *144*.
				if (order.getCard().endsWith("irancel")) {
					// The second button appears only for Irancell cards.
					useWFBtn.setVisibility(View.VISIBLE);
					useWFBtn.setTag("*144*" + order.getPin() + Uri.encode("#"));
					useBtn.setTag("*141*" + order.getPin() + Uri.encode("#"));
				} else if (order.getCard().endsWith("mci")) {
					// For MCI cards, '#' comes both before and after the pin. For example, pin
					// 1234 gives "*140*%231234%23".
					useBtn.setTag("*140*" + Uri.encode("#") + order.getPin()
							+ Uri.encode("#"));
				} else if (order.getCard().equals("rightel")) {
					useBtn.setTag("*141*" + order.getPin() + Uri.encode("#"));
				} else if (order.getCard().equals("talia")) {
					useBtn.setTag("*140*" + order.getPin() + Uri.encode("#"));
				}
			} else {
				pinLayout.setVisibility(View.GONE);
			}

			// The border color is looked up by the order's card code.
			rowView.findViewById(R.id.border).setBackgroundColor(
					bgColors.get(order.getCard()));

			overrideFonts(OrderListActivity.this, rowView);
			return rowView;
		}

	}

	/**
	 * Fetches the order list off the main thread. It shows a progress dialog meanwhile and, on a
	 * valid answer, displays and caches it.
	 */
	private class OrderListLoader extends AsyncTask<String, Void, OrderAndJson> {
		private ProgressDialog Dialog = new ProgressDialog(
				OrderListActivity.this);
		private Server server;

		@Override
		protected void onPreExecute() {
			// Created on the UI thread in onPreExecute and then used by doInBackground.
			server = new Server(OrderListActivity.this);
			Dialog.setMessage(getString(R.string.please_wait));
			Dialog.show();
		}

		@Override
		protected OrderAndJson doInBackground(String... strings) {
			// Runs on a background thread; it calls the server with the user's mobile and
			// password, 100 and 1.
			return server.GetOrderList(GetMobileAndPass(), 100, 1);
		}

		@Override
		protected void onPostExecute(OrderAndJson oj) {
			// The dialog closes before the result is checked, so it also closes when the code
			// falls back to the cache.
			Dialog.dismiss();

			// Uses the same first-order check as loadLocal.
			if (oj.orders.size() > 0 && oj.orders.get(0).getCard() != null
					&& oj.orders.get(0).getCard().length() > 2) {
				final StableArrayAdapter adapter = new StableArrayAdapter(
						OrderListActivity.this,
						android.R.layout.simple_list_item_1, oj.orders);
				listView.setAdapter(adapter);

				// The raw JSON is cached only after it passes the check, so a bad answer never
				// replaces the last good cache.
				SaveString(LOCAL_FILE_NAME, oj.jsonContent,
						OrderListActivity.this);
			} else {
				loadLocal();
			}
		}
	}

}
