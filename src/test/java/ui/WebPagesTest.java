/*
 * Starts the web screens under Robolectric and reads the address their WebView was last given,
 * which Robolectric records without loading anything. The help screen picks a Chinese or English
 * page from the locale and reloads it when the locale changes. Back steps through the WebView
 * history, but closes the screen when the start page is shown under another address. The shop and
 * courier screens take their address from a fixed value or from an Intent extra.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.handset.normal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ui.view.deliveryIndexActivity;

/** The page each web screen loads (Robolectric's WebView records it). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Help pages by locale; the default locale under test gives HELP_EN.
     */
    private static final String HELP_CN = "http://help.example/printer-help/index.html";
    private static final String HELP_EN = "http://help.example/printer-help/index-en.html";

    /**
     * The zh-rCN qualifier sets Chinese (China) as the locale before the activity starts.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void helpIsChineseInChina() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals(HELP_CN, ((WebView) help.findViewById(R.id.webview)).getUrl());
    }

    @Test
    public void helpBackStepsThroughHistoryAndLanguageChangeReloads() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        WebView page = (WebView) help.findViewById(R.id.webview);
        assertEquals(HELP_EN, page.getUrl());
        // Two history entries let back step once, to HELP_EN.
        shadowOf(page).pushEntryToHistory(HELP_EN); // the user follows a link
        shadowOf(page).pushEntryToHistory("http://help.example/printer-help/connect.html");
        // With history to go back to, back moves the page and keeps the activity open.
        help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(HELP_EN, page.getUrl());
        assertFalse(help.isFinishing());

        // Changes the locale of the configuration; the broadcast, followed by idling the main
        // looper, runs the activity's reload.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        help.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HELP_CN, page.getUrl());
        help.findViewById(R.id.btn_back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void backClosesARedirectedStartPage() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ((WebView) help.findViewById(R.id.webview)).loadUrl("https://help.example/printer-help/index-en.html");
        // The start page is now shown over https instead of http, yet back must close the screen
        // instead of stepping back to the http load.
        help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(help.isFinishing());

        // Index gives the courier page's address; the WebView then moves to another host, and back
        // must still close the screen.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), deliveryIndexActivity.class).putExtra("Index", "https://zto.example/");
        deliveryIndexActivity page = Robolectric.buildActivity(deliveryIndexActivity.class, open).setup().get();
        ((WebView) page.findViewById(R.id.index_web)).loadUrl("https://m.zto.example/");
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    @Test
    public void shopLoadsItsUrlOrTheUrlExtra() {
        ShoppingMallActivity shop = Robolectric.buildActivity(ShoppingMallActivity.class).setup().get();
        // With no URL extra, the shop loads its fixed address.
        assertEquals("https://www.shop.example/?temp=wap&source=mall_app", ((WebView) shop.findViewById(R.id.wv_shop)).getUrl());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShoppingMallActivity.class).putExtra("URL", "https://www.shop.example/item/7");
        shop = Robolectric.buildActivity(ShoppingMallActivity.class, intent).setup().get();
        assertEquals("https://www.shop.example/item/7", ((WebView) shop.findViewById(R.id.wv_shop)).getUrl());
    }

    @Test
    public void courierTapOpensItsPage() {
        DeliveryActivity delivery = Robolectric.buildActivity(DeliveryActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) delivery.findViewById(R.id.delivery);
        // measure and layout make the RecyclerView create its view holders; without them,
        // findViewHolderForAdapterPosition returns null.
        grid.measure(0, 0);
        grid.layout(0, 0, 600, 800);
        // Item 2 is the courier whose page the asserts below expect.
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent open = shadowOf(delivery).getNextStartedActivity();
        assertEquals(deliveryIndexActivity.class.getName(), open.getComponent().getClassName());
        // The started Intent is reused to build the page, so its Index extra sets the address that
        // is checked.
        deliveryIndexActivity page = Robolectric.buildActivity(deliveryIndexActivity.class, open).setup().get();
        assertEquals("https://zto.example/", ((WebView) page.findViewById(R.id.index_web)).getUrl());
    }
}
