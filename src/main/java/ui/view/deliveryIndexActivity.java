/*
 * Shows a web page in a WebView, loading the URL passed in the intent extra "Index" with
 * JavaScript on, and keeps the title bar in step with the page title. Links open inside the same
 * WebView, the on-screen back button closes the screen at once, and the hardware back key first
 * walks the page history.
 */
package ui.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.handset.normal.R;

public class deliveryIndexActivity extends Activity {
    private WebView webView;
    private String indexUrl;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_index);
        Intent intent = getIntent();
        indexUrl = intent.getStringExtra("Index");
        initView();
    }

    //初始化视图
    private void initView() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        webView = (WebView) findViewById(R.id.index_web);
        titleView = (TextView) findViewById(R.id.tv_title);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Loads each requested URL in this WebView itself and returns true to mark the navigation
        // handled.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                webView.loadUrl(url);
                return true;
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Only a non-null title replaces the text, so otherwise the previous title stays.
                if (title != null) {
                    titleView.setText(title);
                }
            }
        });
        webView.loadUrl(indexUrl);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so it goes through the history check rather than closing the
        // screen straight away.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackOrFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 判断是否可以后退
     */
    private void goBackOrFinish() {
        // Back walks the page history until the start URL is shown again or no history is left
        // (no page yet, or a redirected start page), then closes the screen.
        if (webView.canGoBack() && !webView.getUrl().equals(indexUrl)) {
            webView.goBack();
        } else {
            finish();
        }
    }
}
