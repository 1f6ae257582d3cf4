/*
 * Shows the user's support tickets as a list of collapsible rows. onCreate sets up the layout and
 * fonts, then starts TicketListLoader, which shows a progress dialog, fetches tickets off the UI
 * thread through Server and, back on the UI thread, either installs a StableArrayAdapter on
 * listView or shows a no-items message. Each row's header toggles its details panel and swaps the
 * expand/collapse icon, then asks listView to lay out again.
 */
package com.lorsalin.hezarsharj;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalin.hezarsharj.dataentities.Ticket;

import java.util.HashMap;
import java.util.List;

public class TicketListActivity extends BaseActivity {

	ListView listView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_list);
		TicketListActivity.overrideFonts(this, findViewById(R.id.mainLayout1));
		
		// listView must be assigned before the loader starts, because onPostExecute and every
		// row's click listener use it.
		listView = (ListView) findViewById(R.id.listView);
		
		TicketListLoader loader = new TicketListLoader();
		// The string argument is never read by doInBackground; execute only starts the background
		// fetch.
		loader.execute("");
	}

	private class StableArrayAdapter extends ArrayAdapter<Ticket> {

		/**
		 * Maps each ticket to its index in the original list, which getItemId returns as a stable
		 * id; if the same key appears twice, the later index overwrites the earlier one.
		 */
		HashMap<Ticket, Integer> mIdMap = new HashMap<Ticket, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId,
				List<Ticket> objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}

		@Override
		public long getItemId(int position) {
			Ticket item = getItem(position);
			return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds() {
			// Tells ListView that the ids from getItemId stay tied to the same ticket.
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = getLayoutInflater();
			// Each call inflates a new row rather than reusing convertView, so the details panel
			// starts with the layout's default visibility every time.
			LinearLayout rowView = (LinearLayout) inflater.inflate(R.layout.ticket_list_row, parent, false);
			TextView dateTV = (TextView) rowView.findViewById(R.id.dateTV);
			TextView answerTV = (TextView) rowView.findViewById(R.id.answerTV);
			TextView questionTV = (TextView) rowView.findViewById(R.id.questionTV);
			final TextView titleTV = (TextView) rowView.findViewById(R.id.titleTV);
			LinearLayout conciseLayout = (LinearLayout) rowView.findViewById(R.id.conciseLayout);
			LinearLayout detailsLayout = (LinearLayout) rowView.findViewById(R.id.detailsLayout);
			Ticket t = getItem(position);
			dateTV.setText(t.getDate());
			// The answer is shown only when it is longer than one character; null, empty or
			// one-character answers get a fixed placeholder message.
			if (t.getAnswer() != null && t.getAnswer().length() > 1)
				answerTV.setText(t.getAnswer());
			else
				answerTV.setText("پاسخی برای این تیکت هنوز ارسال نشده است");
			questionTV.setText(t.getQuestion());
			titleTV.setText(t.getTitle());
			
			Drawable d = getResources().getDrawable(R.drawable.ic_action_expand);
			// setCompoundDrawables draws nothing unless bounds are set, so the icon is sized to
			// 32x32 pixels here and again in the click handler.
			d.setBounds(new Rect(0, 0, 32, 32));
			titleTV.setCompoundDrawables(d, null, null, null);
			
			// The clickable header carries its details panel so the listener can toggle it
			conciseLayout.setTag(detailsLayout);
			conciseLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// v is conciseLayout, so the title is looked up inside the clicked header.
					TextView titleTV = (TextView) v.findViewById(R.id.titleTV);
					View detailsLayout = (View) v.getTag(); 
					Drawable d;
					if (detailsLayout.getVisibility() == View.VISIBLE) {
						detailsLayout.setVisibility(View.GONE);
						d = getResources().getDrawable(R.drawable.ic_action_expand);
					}
					else {
						detailsLayout.setVisibility(View.VISIBLE);
						d = getResources().getDrawable(R.drawable.ic_action_collapse);
					}
					d.setBounds(new Rect(0, 0, 32, 32));
					titleTV.setCompoundDrawables(d, null, null, null);
					// The row's height changes when the panel is shown or hidden, so the list is
					// asked to lay out and re-measure it.
					listView.computeScroll();
					listView.requestLayout();
				}
			});
			
			// The fonts are applied to each row because every row is freshly inflated.
			TicketListActivity.overrideFonts(TicketListActivity.this, rowView);
			return rowView;
		}

	}
	
	private class TicketListLoader extends AsyncTask<String, Void, List<Ticket>> {

		/**
		 * The dialog is built when the task is constructed, bound to this activity.
		 */
		private ProgressDialog Dialog = new ProgressDialog(TicketListActivity.this);
		private Server server;
        
		@Override 
        protected void onPreExecute() {
			// Server is created in onPreExecute on the UI thread, before doInBackground uses it.
			server = new Server(TicketListActivity.this);
			Dialog.setMessage(getString(R.string.please_wait));
			Dialog.show();
        }

        @Override  
        protected List<Ticket> doInBackground(String... params) {
        	// 100 and 1 are passed to GetTicketList unchanged, along with the value of
        	// GetMobileAndPass().
        	return server.GetTicketList(GetMobileAndPass(), 100, 1);
        }

        @Override  
        protected void onPostExecute(List<Ticket> result) {  
        	Dialog.dismiss();
        	// A non-empty list goes into a new adapter; an empty one leaves the list unset and
        	// writes no_items into outputTV.
        	if (result.size() > 0) {
        		StableArrayAdapter adapter = new StableArrayAdapter(TicketListActivity.this,
        				android.R.layout.simple_list_item_1, result);
        		listView.setAdapter(adapter);
        	}
        	else {
        		TextView outputTV = (TextView) findViewById(R.id.outputTV);
        		outputTV.setText(getString(R.string.no_items));
        	}
        }
	}
}
