/*
 * Support-ticket form. send checks the three fields and, if they pass, runs TicketSender to submit
 * them with the stored login string; list opens the ticket list. TicketSender builds its Server on
 * the UI thread, calls it on a worker thread and writes the result back to outputTV.
 */
package com.lorsalin.hezarsharj;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalin.hezarsharj.dataentities.OperationResult;

public class CreateTicketActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_ticket);
		overrideFonts(this, findViewById(R.id.mainLayout1));
	}
	public void send(View v){
    	EditText emailET = (EditText) findViewById(R.id.emailET);
    	EditText titleET = (EditText) findViewById(R.id.titleET);
    	EditText bodyET = (EditText) findViewById(R.id.bodyET);
    	// Checks run in order and only the first short field gets an error: email needs at least 5
    	// characters, title and body at least 2 each.
    	if(emailET.getText().length()<5){
    		emailET.setError(getString(R.string.field_is_required));
    	}else if(titleET.getText().length()<2){
    		titleET.setError(getString(R.string.field_is_required));
    	}else if(bodyET.getText().length()<2){
    		bodyET.setError(getString(R.string.field_is_required));
    	}else{
    		TicketSender ts = new TicketSender();
    		// The argument order must match what doInBackground passes to CreateTicket: login,
    		// email, title, body.
    		ts.execute(GetMobileAndPass(),emailET.getText().toString(),titleET.getText().toString(),bodyET.getText().toString());
    	}
	}
	public void list(View v){
		Intent intent = new Intent(this, TicketListActivity.class);
		startActivity(intent);
	}
    public class TicketSender extends AsyncTask<String, Void, OperationResult> {

        private Server server;

		@Override
		protected void onPreExecute() {
	    	server = new Server(CreateTicketActivity.this);
		}
		@Override
		protected OperationResult doInBackground(String... strings) {
			return server.CreateTicket(strings[0],strings[1],strings[2],strings[3]);
		}
		@Override
    	protected void onPostExecute(OperationResult result) {
    		TextView outputTV = (TextView) findViewById(R.id.outputTV);
    		outputTV.setText(result.getMessage());
    		// On success the message is shown in the success colour and the form is cleared. On
    		// failure the input stays so it can be corrected.
    		if(result.getSuccess()){
    			outputTV.setTextColor(getResources().getColor(R.color.success_accent));
		    	EditText emailET = (EditText) findViewById(R.id.emailET);
		    	EditText titleET = (EditText) findViewById(R.id.titleET);
		    	EditText bodyET = (EditText) findViewById(R.id.bodyET);
		    	emailET.setText("");
		    	titleET.setText("");
		    	bodyET.setText("");
    		}else{
    			outputTV.setTextColor(getResources().getColor(R.color.error_accent));
    		}
		}
    }

}
