/*
 * Shows a web page in a WebView with JavaScript on but no popup windows, loading the intent's
 * "URL" extra or else the homepage resource.
 */
package net.syribex.android.bridge;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import net.syribex.android.free.bridge.R;

/*
 * Display a web page
 */
public class WebPageActivity extends Activity {
	BridgeApp	app;

	WebView		webView;

	void clearAndFinish() {
		// Clears the shared application reference only when it still points here, so a newer
		// instance registered since then is kept.
		if (app.webPageActivity == this)
			app.webPageActivity = null;
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (BridgeApp) getApplicationContext();
		app.webPageActivity = this;

		setContentView(R.layout.webpage);

		webView = (WebView) findViewById(R.id.webPageView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
		webView.getSettings().setSupportMultipleWindows(false);

		Bundle bundle = getIntent().getExtras();
		String homepage = getApplicationContext().getString(R.string.homepage_url);
		// The homepage is used both when extras are missing and when they lack "URL".
		if (bundle != null) {
			String url = bundle.getString("URL");
			if (url != null)
				webView.loadUrl(url);
			else
				webView.loadUrl(homepage);
		} else {
			webView.loadUrl(homepage);
		}
	}

}
