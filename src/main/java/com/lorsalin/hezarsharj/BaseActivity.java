/*
 * Shared base for the app's screens: it locks portrait orientation, loads the custom font and
 * builds a custom action bar that shows the account's balance and score. While a screen is started
 * and a login string is stored, an alarm runs AccountLoaderService every 30 seconds. While the
 * screen is resumed, AccountInfoReciever turns the service's broadcasts into a spinner and then
 * into new figures, dialogs or an error. Balance and score are cached in SecurePreferences, so the
 * next onCreate can show them before the server answers.
 */
package com.lorsalin.hezarsharj;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalin.hezarsharj.dataentities.AccountInfo;

import java.util.Calendar;

public class BaseActivity extends ActionBarActivity {
	/**
	 * Set by initializeFonts in every onCreate, so overrideFonts and the top bar need onCreate to
	 * have run first.
	 */
	public static Typeface FONT_YEKAN;
	public static boolean MARKETERS_VERSION = true;
	public static final String EXTRA_BANK = "com.lorsalin.EXTRA_BANK";
	public static final String EXTRA_URL = "com.lorsalin.EXTRA_URL";
	public static final String EXTRA_MOBILE = "com.lorsalin.EXTRA_MOBILE";
	public static final String EXTRA_TARGET_MOBILE = "com.lorsalin.TARGET_MOBILE";
	public static final String EXTRA_AMOUNT = "com.lorsalin.AMOUNT";
	public static final String EXTRA_COUNT = "com.lorsalin.COUNT";
	public static final String EXTRA_OPERATOR = "com.lorsalin.OPERATOR";
	public static final String EXTRA_OPERATOR_SERVICES = "com.lorsalin.OPERATOR_SERVICES";
	public static final String EXTRA_BGCOLOR = "com.lorsalin.BG_COLOR";
	public static final String EXTRA_VIEW = "com.lorsalin.VIEW";
	public int balance;
	public int score;
	/**
	 * Login string read in onCreate; GetMobileAndPass returns it whole and GetRealMobile takes its
	 * first 11 characters.
	 */
	private String mobile;
	private AccountInfoReciever accountInfoReciever;
	protected static void initializeFonts(Context context) {
		FONT_YEKAN = Typeface.createFromAsset(context.getAssets(), "fonts/BYekan.ttf");
	}

	public AlarmManager alarm;
	public Intent accountInfoLoaderServiceIntent;

	/**
	 * Walks the view tree depth first: it recurses into ViewGroups and gives FONT_YEKAN to every
	 * TextView leaf, which includes buttons and edit fields. Each call catches its own exception,
	 * so a failure only skips the subtree where it happened.
	 */
	public static void overrideFonts(final Context context, final View v) {
		try {
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View child = vg.getChildAt(i);
					overrideFonts(context, child);
				}
			} else if (v instanceof TextView) {
				((TextView) v).setTypeface(FONT_YEKAN);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// ignore
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void setupActionBar() {

		// The pattern repeats horizontally only and is pinned to the top, so it fills an action
		// bar of any width.
		BitmapDrawable tile = new BitmapDrawable(getResources(),
				BitmapFactory.decodeResource(getResources(), R.drawable.actionbar_pattern));
		tile.setTileModeX(Shader.TileMode.REPEAT);
		tile.setGravity(Gravity.TOP);
		tile.setAntiAlias(true);
		tile.setDither(true);

		getSupportActionBar().setBackgroundDrawable(tile);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		LinearLayout top = (LinearLayout) View.inflate(this, R.layout.top, null);
		LinearLayout kpe = (LinearLayout) View.inflate(this, R.layout.kpe, null);

		LinearLayout rightHolder = (LinearLayout) top.findViewById(R.id.rightHolder);
		TextView title = (TextView) top.findViewById(R.id.title);

		// SetAccountInfo, StartLoadingAccountInfo and FinishedLoadingAccountInfo all reach the kpe
		// block through the custom view and rightHolder.
		rightHolder.addView(kpe);

		getSupportActionBar().setCustomView(top);
		@SuppressWarnings("deprecation")
		Point size = new Point();
		Display d = getWindowManager().getDefaultDisplay();
		// The top layout is stretched to the display width. getSize needs API 13; older devices
		// fall back to getWidth.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			d.getSize(size);
		} else {
			size.x = d.getWidth();
		}
		top.getLayoutParams().width = size.x;
		top.requestLayout();

		title.setText(getTitle());
		title.setTypeface(FONT_YEKAN);

	}
	/**
	 * Needs setupActionBar to have run. The title is passed through setTitle so that getTitle
	 * returns the same text.
	 */
	public void SetTitleInTopBar(String title){
		LinearLayout top=(LinearLayout) getSupportActionBar().getCustomView();
		TextView titleV = (TextView) top.findViewById(R.id.title);
		setTitle(title);
		titleV.setText(getTitle());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		initializeFonts(getApplicationContext());

		// Must come before loadKpeLocal, because SetAccountInfo looks up the balance text inside
		// the custom action bar view.
		setupActionBar();
		loadKpeLocal();
		mobile=LoadString("mobile",this);
	}

	/**
	 * A missing or empty cached value counts as 0; otherwise the stored string is parsed back to
	 * an int. For example, a cached "1500" balance with no score gives balance 1500 and score 0.
	 */
	public void loadKpeLocal() {
		String bs = LoadString("kpe_balance", this);
		if (bs != null && bs.length() != 0) {
			balance = Integer.parseInt(bs);

		} else {
			balance = 0;
		}
		bs = LoadString("kpe_score", this);
		if (bs != null && bs.length() != 0) {
			score = Integer.parseInt(bs);

		} else {
			score = 0;
		}
		AccountInfo ai= new AccountInfo();
		ai.setScore(score);
		ai.setBalance(balance);
		SetAccountInfo(ai);
	}

	public void SaveString(String key, String value, Context context) {
		// Each call opens a new SecurePreferences over the same named store with the same
		// arguments, so LoadString reads back values saved from any screen.
		final SecurePreferences preferences= new SecurePreferences(context, "sharj-pref", "awesomeness-explained", true);
		preferences.put(key, value);
	}

	public String LoadString(String key, Context context) {
		final SecurePreferences preferences= new SecurePreferences(context, "sharj-pref", "awesomeness-explained", true);
		return preferences.getString(key);
	}

	public void SetAccountInfo(AccountInfo ai) {
		// Only balance is copied into the field; the score is shown straight from ai.
		this.balance = ai.getBalance();
		
		LinearLayout top = (LinearLayout) getSupportActionBar().getCustomView();
        LinearLayout rightHolder = (LinearLayout) top.findViewById(R.id.rightHolder);
		TextView kpe = (TextView) rightHolder.findViewById(R.id.kpe_amountTV);
		// While the spinner is up, StartLoadingAccountInfo has emptied the kpe block, so this
		// lookup can find nothing.
		if (kpe != null) {
			kpe.setTypeface(FONT_YEKAN);
			// Integer division: a balance of 12345 shows as 1234, followed by the credit label, a
			// line break and the score.
			kpe.setText(" " + (balance / 10) + " " + this.getText(R.string.toman_kpe_credit)+"\n\r " + ai.getScore()+" "+getString(R.string.score));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume. Broadcasts sent while the screen is paused do
		// not reach it.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(accountInfoReciever);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		String mp = GetMobileAndPass();
		if (mp != null && mp.length() > 10) {
			accountInfoLoaderServiceIntent = new Intent(this, AccountLoaderService.class);
			accountInfoLoaderServiceIntent.putExtra(AccountLoaderService.PARAM_IN_MSG, GetMobileAndPass());
			// Rebuilt with the same component and request code 0. Extras play no part in
			// PendingIntent matching, so cancel finds the alarm that onStart set.
			PendingIntent pintent = PendingIntent.getService(this, 0, accountInfoLoaderServiceIntent, 0);

			// stop the repeating account info updates
			alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pintent);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		String mp = GetMobileAndPass();
		// onDestroy normally follows onStop, so this cancel often finds no alarm, and in that case
		// it has no effect.
		if (mp != null && mp.length() > 10) {
			accountInfoLoaderServiceIntent = new Intent(this, AccountLoaderService.class);
			accountInfoLoaderServiceIntent.putExtra(AccountLoaderService.PARAM_IN_MSG, GetMobileAndPass());
			PendingIntent pintent = PendingIntent.getService(this, 0, accountInfoLoaderServiceIntent, 0);

			// stop the repeating account info updates
			alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarm.cancel(pintent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		String mp = GetMobileAndPass();

		// Polling starts only when the stored login string is longer than 10 characters.
		if (mp != null && mp.length() > 10) {
			
			Calendar cal = Calendar.getInstance();
			
			accountInfoLoaderServiceIntent = new Intent(this, AccountLoaderService.class);
			accountInfoLoaderServiceIntent.putExtra(AccountLoaderService.PARAM_IN_MSG, GetMobileAndPass());
			// A PendingIntent that matches an existing one is reused, so each onStart replaces the
			// previous schedule instead of adding a second one; its extras take the current login.
			PendingIntent pintent = PendingIntent.getService(this, 0, accountInfoLoaderServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// initiate the alarm service
			alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// reload the account info every 30 seconds, starting now
			alarm.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),30000, pintent);

		}
	}

	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.lorsalin.hezarsharj.AccountLoaderService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	@Override
	protected void onResume() {
		super.onResume();
	    // A new receiver is registered on every resume and dropped in onPause, so only the screen
	    // in the foreground reacts.
	    IntentFilter filter = new IntentFilter(AccountInfoReciever.ACTION_RESP);
	    filter.addCategory(Intent.CATEGORY_DEFAULT);

	    accountInfoReciever = new AccountInfoReciever();
	    LocalBroadcastManager.getInstance(this).registerReceiver(accountInfoReciever, filter);

	}
	/**
	 * Non-static inner class, so onReceive can call this activity's methods. finish=false starts
	 * the spinner; finish=true delivers the AccountInfo.
	 */
	public class AccountInfoReciever extends BroadcastReceiver {
	    public static final String ACTION_RESP = "com.lorsalin.intent.action.MESSAGE_PROCESSED";

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        boolean finished = intent.getBooleanExtra(AccountLoaderService.PARAM_OUT_FINISH,false);
	        if(finished ){
		        AccountInfo ai = (AccountInfo) intent.getParcelableExtra(AccountLoaderService.PARAM_OUT_MSG);
		        FinishedLoadingAccountInfo(ai);
	        }else{
		        StartLoadingAccountInfo();
	        }

	    }
	} 
	
	/**
	 * Each screen has its own spinner and animation.
	 */
	public ImageView loadingAnimIV;
	public Animation loadingAnim;

	/**
	 * Each call inflates a new spinner and replaces whatever the kpe block holds, so the start
	 * broadcast every 30 seconds never stacks spinners. The fields keep the latest spinner for
	 * FinishedLoadingAccountInfo.
	 */
	public void StartLoadingAccountInfo() {
		loadingAnimIV = (ImageView) getLayoutInflater().inflate(R.layout.kpe_loading_icon, null);
		loadingAnim = AnimationUtils.loadAnimation(getApplication(), R.anim.clocwise_refresh);
		loadingAnim.setRepeatCount(Animation.INFINITE);
		loadingAnimIV.startAnimation(loadingAnim);

		LinearLayout top = (LinearLayout) getSupportActionBar().getCustomView();
		LinearLayout kpe = (LinearLayout) top.findViewById(R.id.kpe);
		kpe.removeAllViews();
		kpe.addView(loadingAnimIV);
	}
	
	private void FinishedLoadingAccountInfo(AccountInfo ai){
		LinearLayout top = (LinearLayout) getSupportActionBar().getCustomView();
		LinearLayout rightHolder = (LinearLayout) top.findViewById(R.id.rightHolder);

		// If the spinner is showing, it is stopped and the emptied kpe block is swapped for a
		// freshly inflated one. This restores the balance text view that SetAccountInfo needs
		// below.
		if (loadingAnim != null && loadingAnimIV.getVisibility() == View.VISIBLE) {
			loadingAnim.cancel();
			loadingAnimIV.clearAnimation();
			loadingAnimIV.setVisibility(View.GONE);
			LinearLayout kpe = (LinearLayout) getLayoutInflater().inflate(R.layout.kpe, null);
			rightHolder.removeView(top.findViewById(R.id.kpe));
			rightHolder.addView(kpe);
		}
		// On success the figures are shown and cached for the next launch. On failure the cached
		// figures come back and the server's message goes to outputTV.
		if (ai.getSuccess()) {
			setError("");

			SetAccountInfo(ai);
			SaveString("kpe_balance", ai.getBalance()+"", this);
			SaveString("kpe_score", ai.getScore()+"", this);


			// A text of 5 characters or fewer counts as empty. Html.fromHtml strips the markup, so
			// the dialog gets plain text.
			if (ai.getNotification() != null && ai.getNotification().length() > 5) {
				NotificationDialogFragment nd = new NotificationDialogFragment();
				Bundle a = new Bundle();
				String s = Html.fromHtml(ai.getNotification()).toString();
				a.putString("msg", s);
				nd.setArguments(a);
				nd.show(getSupportFragmentManager(), null);
			}
			if (ai.getNewVersionNotes() != null && ai.getNewVersionNotes().length() > 5) {
				NotificationDialogFragment nd = new NotificationDialogFragment();
				Bundle a = new Bundle();
				String s = Html.fromHtml(ai.getNewVersionNotes()).toString();
				a.putString("msg", s);
				nd.setArguments(a);
				nd.show(getSupportFragmentManager(), null);
			}
		} else {
			loadKpeLocal();
			setError(ai.getMessage());
		}
		supportInvalidateOptionsMenu();
	}
	/**
	 * On screens whose layout has no outputTV, the message is dropped.
	 */
	public void setError(String msg) {
		TextView tv = (TextView) findViewById(R.id.outputTV);
		if (tv != null) {
			tv.setText(msg);
		}
	}
	public void loadHtmlIntoDialogAndShow(NotificationDialogFragment d, String html) {
		WebView wv = new WebView(this);
		wv.loadData(html, "text/html", "UTF-8");
		wv.setWebViewClient(new WebViewClient() {

			// Links open inside the same WebView; returning true tells it the app has handled the
			// navigation.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// The fragment makes its dialog when shown, so it is shown first and then given the page.
		d.show(getSupportFragmentManager(), null);
		// Forces the show to take effect now, so getDialog returns the created dialog rather than
		// null.
		getSupportFragmentManager().executePendingTransactions();
		d.getDialog().setContentView(wv);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Only length and prefix are checked: "09123456789" passes, while "9123456789" (10 characters)
	 * and "08123456789" fail.
	 */
	public Boolean isValidPhoneNumber(String no) {
		if (no.length() != 11) {
			return false;
		}
		if (!no.startsWith("09")) {
			return false;
		}
		return true;
	}
	public void scoreClick(View view){
		Intent intent = new Intent(this, StaticActivity.class);
		intent.putExtra(EXTRA_VIEW, R.layout.activity_static_lottery);

		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; any other item goes to the superclass.
		switch (item.getItemId()) {
			case R.id.helpMenuItem:
				openHelp();
				return true;
			case R.id.aboutMenuItem:
				openAbout();
				return true;
			case R.id.supportMenuItem:
				openTickets();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void openTickets(){
		Intent intent = new Intent(this, CreateTicketActivity.class);
		intent.putExtra(EXTRA_VIEW, R.layout.activity_static_lottery);
		startActivity(intent);
	}
	public void openHelp(){
		Intent intent = new Intent(this, StaticActivity.class);
		intent.putExtra(EXTRA_VIEW, R.layout.activity_static_help);
		startActivity(intent);
	}
	public void openAbout(){
		Intent intent = new Intent(this, StaticActivity.class);
		intent.putExtra(EXTRA_VIEW, R.layout.activity_static_about);

		startActivity(intent);
	}
	/**
	 * Returns the first 11 characters, the length isValidPhoneNumber requires. It throws if the
	 * stored string is null or shorter than 11.
	 */
	public String GetRealMobile(){
		return mobile.substring(0,11);
	}
	
	public String GetMobileAndPass(){
		return mobile;
	}


}
