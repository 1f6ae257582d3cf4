/*
 * Shows one category's services, received as a list under EXTRA_OPERATOR_SERVICES, as expandable
 * rows. Each row shows its title. Tapping the header shows or hides a details section with the
 * description, price, code, duration and two buttons. getView stores the service's link and code
 * in the button tags. openLink and callUssd read these tags back from the View they receive. The
 * list must hold at least one service, because the title is read from its first element.
 */
package com.lorsalin.hezarsharj;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalin.hezarsharj.dataentities.OperatorService;

import java.util.ArrayList;

public class OpServicesCodesActivity extends BaseActivity {

	ArrayList<OperatorService> services;
	ListView listView;
	int color;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_op_services_codes);
		overrideFonts(this, findViewById(R.id.mainLayout1));

		services = getIntent().getParcelableArrayListExtra(
				EXTRA_OPERATOR_SERVICES);
		// The sender puts only one category's services in this list, so the first element's
		// category names the whole screen. An empty list would throw here.
		SetTitleInTopBar(services.get(0).category);

		listView = (ListView) findViewById(R.id.listView);
		color = getIntent().getIntExtra(EXTRA_BGCOLOR, 0);
		final StableArrayAdapter adapter = new StableArrayAdapter(this,
				android.R.layout.simple_list_item_1, services);
		listView.setAdapter(adapter);
	}

	/**
	 * The tag holds the service link set in getView; ACTION_VIEW lets the system choose an app to
	 * open it.
	 */
	public void openLink(View v) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(v.getTag().toString()));
		startActivity(i);
	}

	public void callUssd(View v) {
		// A raw '#' in a tel: URI would begin a fragment, so each one is replaced with its encoded
		// form before parsing. For example, "*141*1#" becomes "tel:*141*1%23". ACTION_DIAL only
		// fills in the dialer and does not place the call.
		String uri = "tel:" + v.getTag().toString().replaceAll("\\#", Uri.encode("#")).trim();
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(uri));
		startActivity(intent);
	}

	private class StableArrayAdapter extends ArrayAdapter<OperatorService> {

		public StableArrayAdapter(Context context, int textViewResourceId,
				ArrayList<OperatorService> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id because the list does not change after the adapter is
			// built.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			final LinearLayout rowView = (LinearLayout) inflater.inflate(
					R.layout.service_list_row, parent, false);

			LinearLayout conciseLayout = (LinearLayout) rowView
					.findViewById(R.id.conciseLayout);
			LinearLayout detailsLayout = (LinearLayout) rowView
					.findViewById(R.id.detailsLayout);

			TextView titleTV = (TextView) rowView.findViewById(R.id.titleTV);
			TextView descriptionTV = (TextView) rowView
					.findViewById(R.id.descriptionTV);
			TextView priceTV = (TextView) rowView.findViewById(R.id.priceTV);
			TextView codeTV = (TextView) rowView.findViewById(R.id.codeTV);
			TextView durationTV = (TextView) rowView
					.findViewById(R.id.durationTV);

			Button linkBtn = (Button) rowView.findViewById(R.id.linkBtn);
			Button codeBtn = (Button) rowView.findViewById(R.id.codeBtn);

			OperatorService os = getItem(position);

			titleTV.setText(os.title);
			// setCompoundDrawables draws at the drawable's own bounds, so these 32x32 pixel bounds
			// are set first; without them the icon has no size.
			Drawable d = getResources().getDrawable(
					R.drawable.ic_action_expand);
			d.setBounds(new Rect(0, 0, 32, 32));
			titleTV.setCompoundDrawables(d, null, null, null);
			descriptionTV.setText(os.description);
			// A price of "0" shows a fixed free label; any other value shows the price followed by
			// the toman string.
			if (!os.price.equalsIgnoreCase("0"))
				priceTV.setText(os.price + " " + getString(R.string.toman));
			else
				priceTV.setText("رایگان");
			codeTV.setText(os.code);
			// A fixed suffix is appended directly after the number of days, with no space.
			durationTV.setText(os.days + "روز");

			rowView.findViewById(R.id.border).setBackgroundColor(color);

			linkBtn.setTag(os.link);
			codeBtn.setTag(os.code);

			// The header's tag points to its own row's details section, so the shared listener
			// toggles the right row.
			conciseLayout.setTag(detailsLayout);
			conciseLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TextView titleTV = (TextView) v.findViewById(R.id.titleTV);
					View detailsLayout = (View) v.getTag();
					Drawable d;
					// The icon swaps between expand and collapse to match the new state.
					// convertView is never reused, so a row rebuilt after scrolling starts with
					// the layout's default visibility.
					if (detailsLayout.getVisibility() == View.VISIBLE) {
						detailsLayout.setVisibility(View.GONE);
						d = getResources().getDrawable(
								R.drawable.ic_action_expand);
					} else {
						detailsLayout.setVisibility(View.VISIBLE);
						d = getResources().getDrawable(
								R.drawable.ic_action_collapse);
					}
					d.setBounds(new Rect(0, 0, 32, 32));
					titleTV.setCompoundDrawables(d, null, null, null);
					// The row's height has changed, so the list is asked to lay out again.
					listView.computeScroll();
					listView.requestLayout();
				}
			});

			overrideFonts(OpServicesCodesActivity.this, rowView);
			return rowView;
		}

	}

}
