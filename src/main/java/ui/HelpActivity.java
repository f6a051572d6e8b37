/*
 * Shows online help in a WebView, choosing the Chinese or English start page from the device's
 * country code. initListeners registers a receiver for locale changes and gives it the handler,
 * where a message with what 107 reloads the start page for the current locale. Links open inside
 * the same WebView, and each page title replaces the header text. Both the on-screen back button
 * and the hardware back key step back through history and close the activity on the start page.
 */
package ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import broadcast.LanguageChangeReceiver;

import com.handset.normal.R;

/**
 * Activity shows the help for customers.
 */

public class HelpActivity extends RootActivity {
	private WebView webView;
	private Button backButton;
	private TextView titleView;
	private String countryCode;
	private String currentUrl;
	private LanguageChangeReceiver languageReceiver;
	/**
	 * Only what 107 is acted on, and other messages are ignored; currentUrl is recomputed so it
	 * follows the new locale.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 107:
				currentUrl = getHelpUrl();
				webView.loadUrl(currentUrl);
				break;
			}
		}
	};

	private String getHelpUrl() {
		// Updates countryCode as a side effect; any country other than CN, including an empty one,
		// gets the English page.
		countryCode = getResources().getConfiguration().locale.getCountry();
		return countryCode.equals("CN") ? "http://help.example/printer-help/index.html"
				: "http://help.example/printer-help/index-en.html";
	}

	/**
	 * 返回上页或结束
	 */

	private void goBackOrFinish() {
		// This list must include every URL getHelpUrl can return. Otherwise Back on the start page
		// would go back instead of closing. Without history (no page yet, or a redirected start
		// page) Back closes too.
		String url = webView.getUrl();
		// canGoBack is tested first, so the URL comparisons are reached only when there is history
		// to go back to.
		if (!webView.canGoBack() || url.equals("http://help.example/printer-help/")
				|| url.equals("http://help.example/printer-help/index.html")
				|| url.equals("http://help.example/printer-help/index-en.html")) {
			finish();
		} else {
			webView.goBack();
		}
	}

	@Override
	public void initViews() {
		setContentView(R.layout.activity_help);
		backButton = (Button) findViewById(R.id.btn_back);
		titleView = (TextView) findViewById(R.id.tv_title);
		webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		currentUrl = getHelpUrl();

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps navigation inside this WebView
				// instead of handing links to another app.
				webView.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Pages without a title leave the previous header text in place.
				if (title != null) {
					titleView.setText(title);
				}
			}
		});
		webView.loadUrl(currentUrl);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBackOrFinish();
			}
		});
	}

	@Override
	public void initListeners() {
		languageReceiver = new LanguageChangeReceiver(handler);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		// Must be matched by unregisterReceiver in releaseResources, which relies on
		// languageReceiver having been assigned here.
		registerReceiver(languageReceiver, intentFilter);
	}

	@Override
	public void releaseResources() {
		unregisterReceiver(languageReceiver);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		// Back is always consumed here; other keys keep their default handling.
		case KeyEvent.KEYCODE_BACK:
			goBackOrFinish();
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
