/*
 * Shows a web page in a WebView with JavaScript and zoom enabled, loading a built-in link unless
 * the launching intent carries a URL extra. Links the page opens are loaded in the same WebView.
 */
package ui;

import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.handset.normal.R;

public class ShoppingMallActivity extends RootActivity {
    private WebView webView;
    private boolean finishOnBack = true; //Handle the back key inside the page only for the default link
    private String url = "https://www.shop.example/?temp=wap&source=mall_app";

    /**
     * 初始化布局
     */
    @Override
    public void initViews() {
        setContentView(R.layout.activity_shopping_mall);
        webView = (WebView) findViewById(R.id.wv_shop);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        //Retrive given link
        String customUrl = getIntent().getStringExtra("URL");
        // A URL extra replaces the default link and turns off the custom back handling, so back
        // then follows the default activity behavior.
        if(customUrl != null) {
            url = customUrl;
            finishOnBack = false;
        }
    }

    @Override
    public void initListeners() {
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the new link in this view and returning true keeps navigation inside the
                // WebView instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void releaseResources() {

    }

    /**
     * 处理返回键：在默认页面时关闭界面，否则网页后退
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (finishOnBack &&
                keyCode == KeyEvent.KEYCODE_BACK) {
            // On the start page back closes the screen; on any other page the WebView steps back
            // one entry. The key is consumed either way.
            if (webView.getUrl().equals(url)) {
                this.finish();
            }
            else {
                webView.goBack();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
