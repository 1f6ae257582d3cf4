/*
 * Lists the service categories of one operator. It parses the OpCodes.xml asset with
 * OpServiceXmlParser and keeps the services whose operator field matches the EXTRA_OPERATOR key.
 * Each distinct category becomes one row. Tapping a row gathers that category's services from the
 * shared services field and passes them, with the border color, to OpServicesCodesActivity.
 * onCreate assigns listView before ReadOpCodes runs, because ReadOpCodes sets its adapter.
 */
package com.lorsalin.hezarsharj;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalin.hezarsharj.dataentities.OperatorService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Lists the service categories of one operator. The operator key comes from the
 * EXTRA_OPERATOR extra and must match a key in the operator map and the operator field in
 * OpCodes.xml.
 */
public class OpServicesCatsActivity extends BaseActivity {

	/**
	 * Services of the chosen operator only; the row click handler filters this list again by
	 * category.
	 */
	List<OperatorService> services;
	/**
	 * A HashSet keeps each category once, so rows follow the set's iteration order rather than the
	 * order in the XML file.
	 */
	Set<String> categories;
	ListView listView;
	/**
	 * Border color from EXTRA_BGCOLOR, 0 when the extra is absent; it tints every row and is
	 * forwarded to the next screen.
	 */
	int color;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_op_services_cats);
		overrideFonts(this, findViewById(R.id.mainLayout1));

		listView = (ListView) findViewById(R.id.listView);

		String operator = getIntent()
				.getStringExtra(EXTRA_OPERATOR);
		HashMap<String, String> operators = new HashMap<String, String>();
		operators.put("irancelldahemi", "ایرانسل دائمی");
		operators.put("hamrahavaldahemi", "همراه اول دائمی");
		operators.put("rightel", "رایتل");
		operators.put("irancellehtebari", "ایرانسل اعتباری");
		operators.put("hamrahavalehtebari", "همراه اول اعتباری");
		operators.put("taliya", "تالیا");
		// The display name is looked up by the same key; a key missing from this map gives null,
		// which the concatenation renders as the text "null".
		SetTitleInTopBar("خدمات " + operators.get(operator));

		color = getIntent().getIntExtra(EXTRA_BGCOLOR, 0);

		// listView must already be assigned here, since ReadOpCodes installs the adapter on it.
		ReadOpCodes(operator);
	}

	/**
	 * Loads all services, filters them by operator key into services and categories, then shows
	 * either one row per category or the no-items text.
	 */
	void ReadOpCodes(String operator) {
		OpServiceXmlParser parser = new OpServiceXmlParser();

		// Starts empty so that a missing file or a parse error, which is only printed, leaves
		// nothing matched and leads to the no-items text.
		List<OperatorService> operatorServices = new ArrayList<OperatorService>();
		try {
			InputStream is = getAssets().open("OpCodes.xml");
			operatorServices = parser.parse(is);

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		services = new ArrayList<OperatorService>();
		categories = new HashSet<String>();
		for (OperatorService operatorService : operatorServices) {
			if (operatorService.operator.equals(operator)) {
				services.add(operatorService);
				categories.add(operatorService.category);
			}
		}

		// An operator with no matching services gets the "no items" text instead of rows.
		if (services.size() > 0) {
			String[] cats = new String[] {};
			// Passing a zero-length array makes toArray allocate a new array sized to the set.
			cats = categories.toArray(cats);
			final StableArrayAdapter adapter = new StableArrayAdapter(this,
					android.R.layout.simple_list_item_1, cats);
			listView.setAdapter(adapter);

		} else {
			TextView outputTV = (TextView) findViewById(R.id.outputTV);
			outputTV.setText(getString(R.string.no_items));
		}
	}

	private class StableArrayAdapter extends ArrayAdapter<String> {

		/**
		 * Maps each category string to its array index; the strings come from a set, so every id
		 * is distinct.
		 */
		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.length; ++i) {
				mIdMap.put(objects[i], i);
			}
		}

		@Override
		public long getItemId(int position) {
			String item = getItem(position);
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
					R.layout.category_list_row, parent, false);

			TextView categoryTV = (TextView) rowView
					.findViewById(R.id.categoryTV);

			rowView.findViewById(R.id.border).setBackgroundColor(color);

			categoryTV.setText(getItem(position));

			categoryTV.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<OperatorService> catServices = new ArrayList<OperatorService>();
					// Reads the category back from the tapped text, which getView set to that same
					// category string.
					String category = ((TextView) v).getText().toString();

					// Every category was taken from at least one service, so this list is never
					// empty; the next screen takes its title from the first element.
					for (OperatorService service : services) {
						if (service.category.equals(category))
							catServices.add(service);
					}

					Intent intent = new Intent(OpServicesCatsActivity.this,
							OpServicesCodesActivity.class);
					// The category's services go to OpServicesCodesActivity, which reads them back
					// as a parcelable array list under this key.
					intent.putExtra(EXTRA_OPERATOR_SERVICES,
							catServices);
					intent.putExtra(EXTRA_BGCOLOR, color);
					OpServicesCatsActivity.this.startActivity(intent);
				}
			});

			overrideFonts(OpServicesCatsActivity.this, rowView);
			return rowView;
		}

	}

}
