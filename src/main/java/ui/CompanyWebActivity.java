/*
 * Shows one fixed web page in a WebView with JavaScript enabled. initListeners uses the webView
 * field that initViews sets, so it depends on initViews running first.
 */
package ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handset.normal.R;

/**
 * The company's page, opened from the settings screen's "contact us" row.
 */
public class CompanyWebActivity extends RootActivity {
    private WebView webView;

    @Override
    public void initViews() {
        setContentView(R.layout.activity_shopping_mall);
        webView = (WebView) findViewById(R.id.wv_shop);
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void initListeners() {
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("http://www.vendor.example/");
    }

    @Override
    public void releaseResources() {

    }
}
