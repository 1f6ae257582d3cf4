/*
 * Background worker that fetches account info for the login string passed in the PARAM_IN_MSG
 * extra and reports over local broadcasts. BaseActivity starts it from a repeating alarm, and its
 * AccountInfoReciever listens for ACTION_RESP. Each run sends a start broadcast and then a
 * finished one carrying the result.
 */
package com.lorsalin.hezarsharj;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorsalin.hezarsharj.dataentities.AccountInfo;

public class AccountLoaderService extends IntentService {
	
    public static final String PARAM_IN_MSG = "imsg";
    public static final String PARAM_OUT_MSG = "omsg";
    public static final String PARAM_OUT_FINISH = "ofinish";
	public AccountLoaderService() {
		super("Account Info Loader");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time on a worker thread, so the server call below
        // stays off the UI thread.
        String user = intent.getStringExtra(PARAM_IN_MSG);

		Server server = new Server(getApplicationContext());

        // Tell the receivers that loading has started
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BaseActivity.AccountInfoReciever.ACTION_RESP);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_OUT_FINISH, false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);

		AccountInfo ai = server.GetAccountInfo(user);

        broadcastIntent = new Intent();
        broadcastIntent.setAction(BaseActivity.AccountInfoReciever.ACTION_RESP);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_OUT_FINISH, true);
        // The receiver reads this with getParcelableExtra, so the result travels as a Parcelable.
        // finish=true makes the receiver drop its spinner and apply the data.
        broadcastIntent.putExtra(PARAM_OUT_MSG, ai);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

}
