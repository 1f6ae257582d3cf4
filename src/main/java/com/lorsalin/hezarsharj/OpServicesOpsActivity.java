/*
 * Entry screen listing the mobile operators. Three maps share the same six keys: display names,
 * logo drawables and color resources. The rows come from the key set of the name map. Tapping a
 * row starts OpServicesCatsActivity with the key as EXTRA_OPERATOR and the resolved color as
 * EXTRA_BGCOLOR. The keys must match those in OpServicesCatsActivity's name map and the operator
 * fields in OpCodes.xml.
 */
package com.lorsalin.hezarsharj;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class OpServicesOpsActivity extends BaseActivity {

	HashMap<String, Integer> logos;
	HashMap<String, Integer> colors;
	ListView listView;
	/**
	 * The keys here also index logos and colors. Row order follows HashMap iteration, not
	 * insertion order.
	 */
	HashMap<String, String> operators = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_op_services_ops);
		overrideFonts(this, findViewById(R.id.mainLayout1));

		listView = (ListView) findViewById(R.id.listView);

		operators.put("irancelldahemi", "ایرانسل دائمی");
		operators.put("hamrahavaldahemi", "همراه اول دائمی");
		operators.put("rightel", "رایتل");
		operators.put("irancellehtebari", "ایرانسل اعتباری");
		operators.put("hamrahavalehtebari", "همراه اول اعتباری");
		operators.put("taliya", "تالیا");

		logos = new HashMap<String, Integer>();
		// Two keys can share one logo; the permanent and prepaid lines of the same operator use
		// the same image.
		logos.put("irancelldahemi", R.drawable.irancel_w);
		logos.put("hamrahavaldahemi", R.drawable.mci_w);
		logos.put("rightel", R.drawable.rightel_w);
		logos.put("irancellehtebari", R.drawable.irancel_w);
		logos.put("hamrahavalehtebari", R.drawable.mci_w);
		logos.put("taliya", R.drawable.taliya_w);
		
		colors = new HashMap<String, Integer>();
		// The map holds resource ids; each id is turned into an actual color only when a row is
		// tapped.
		colors.put("irancelldahemi", R.color.irancell_bg);
		colors.put("hamrahavaldahemi", R.color.mci_bg);
		colors.put("rightel", R.color.rightel_bg);
		colors.put("irancellehtebari", R.color.irancell_bg);
		colors.put("hamrahavalehtebari", R.color.mci_bg);
		colors.put("taliya", R.color.taliya_bg);
		
		final StableArrayAdapter adapter = new StableArrayAdapter(this,
				android.R.layout.simple_list_item_1, operators.keySet()
						.toArray());
		listView.setAdapter(adapter);
	}

	private class StableArrayAdapter extends ArrayAdapter<Object> {

		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId,
				Object[] objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.length; ++i) {
				// The items are String keys, so toString gives the key itself and each key maps to
				// its index.
				mIdMap.put(objects[i].toString(), i);
			}
		}

		@Override
		public long getItemId(int position) {
			String item = getItem(position).toString();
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
					R.layout.operator_list_row, parent, false);

			TextView operatorTV = (TextView) rowView
					.findViewById(R.id.operatorTV);
			ImageView logoIV = (ImageView) rowView.findViewById(R.id.logoIV);

			// getItem returns the key as an Object; HashMap.get accepts it and finds the matching
			// display name.
			String operator = operators.get(getItem(position));

			operatorTV.setText(operator);
			// The tag carries the key so the click handler needs no position.
			operatorTV.setTag(getItem(position));
			logoIV.setImageResource(logos.get(getItem(position)));
			
			operatorTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OpServicesOpsActivity.this,
							OpServicesCatsActivity.class);
					intent.putExtra(EXTRA_OPERATOR, v.getTag()
							.toString());
					// The color resource id for the key is resolved to a color int before it is
					// passed on.
					intent.putExtra(
							EXTRA_BGCOLOR,
							getResources().getColor(
									colors.get(v.getTag().toString())));
					OpServicesOpsActivity.this.startActivity(intent);
				}
			});

			overrideFonts(OpServicesOpsActivity.this, rowView);
			return rowView;
		}

	}

}
