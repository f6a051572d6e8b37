/*
 * Base activity that fixes the setup order: onCreate calls initViews and then initListeners, and
 * onDestroy calls releaseResources after super.onDestroy. activityContext is static and shared by
 * every subclass.
 */
package ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

abstract public class RootActivity extends Activity {
    abstract public void initViews();
    abstract public void initListeners();
    abstract public void releaseResources();

    protected static Context activityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }
}
