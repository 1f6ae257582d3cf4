/*
 * Shows a static page whose layout id comes from the intent. If that layout holds a WebView, the
 * asset named by its tag is loaded; about.htm is read first so the stored shop address and install
 * code can be put in. Links in the page open outside the app, and a stored shop name becomes the
 * title.
 */
package com.lorsalin.hezarsharj;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StaticActivity extends BaseActivity {

	/**
	 * Returning true stops the WebView from loading the link itself, so every link goes to
	 * whichever app handles ACTION_VIEW.
	 */
	class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(intent);
			return true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int view = this.getIntent().getIntExtra(EXTRA_VIEW, 0);
		setContentView(view);

		overrideFonts(this, findViewById(R.id.mainLayout1));

		View v = findViewById(R.id.WebView);
		if (v != null) {
			WebView wv = (WebView) v;
			try {
				// A WebView without a tag throws here. That, or any asset read error, ends in the
				// empty catch and leaves the page without content.
				if (v.getTag().toString().equals("about.htm")) {
					StringBuilder buf = new StringBuilder();
					InputStream is = this.getAssets().open(v.getTag().toString());
					BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String str;
					while ((str = in.readLine()) != null)
						buf.append(str);
					in.close();

					String address = this.LoadString("shop_address", this);
					String data = buf.toString();
					// Each placeholder is replaced only when its stored value is non-empty;
					// otherwise the literal marker stays in the page.
					if (address != null && address.length() > 0)
						data = buf.toString().replace("#SHOP_ADDRESS#", address);
					String code = this.LoadString("install_code", this);
					if (code != null && code.length() > 0)
						data = data.replace("#INSTALL_CODE#", code);

					wv.loadData(data, "text/html", "UTF-8");
				} else
					wv.loadUrl("file:///android_asset/" + wv.getTag());
				wv.setWebViewClient(new MyWebViewClient());
			} catch (Exception ex) {
			}
		}
		String title = this.LoadString("shop_name", this);
		if (title != null && title.length() > 0)
			this.SetTitleInTopBar(title);

	}

}
