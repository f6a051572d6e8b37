/*
 * Shows printer status for the cover, paper and print head, and offers template, preview and
 * custom entries that open other screens and close this one. initListeners starts a background
 * task that starts and binds the print service and waits about five seconds for gpService. Once
 * connected, a timer asks the service for printer status every two seconds. The answers arrive as
 * action.device.real.status broadcasts, which statusReceiver decodes into the three labels.
 * releaseResources cancels the timer, unregisters the receiver and unbinds the service.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gprinter.aidl.GpService;
import com.gprinter.service.GpPrintService;
import com.handset.normal.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

import tool.Logger;

public class StateActivity extends RootActivity {
    private static final String TAG = StateActivity.class.getSimpleName();
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; WaitGpServiceAsyncTask
     * polls it from a background thread.
     */
    protected GpService gpService;
    private LinearLayout templateLayout;
    private LinearLayout previewLayout;
    private LinearLayout customLayout;
    private RelativeLayout mainTab;
    private ImageView stateImage;
    private TextView stateText;
    private TextView paperState;
    private TextView heatState;
    private TextView coverState;
    private Button backButton;
    private Timer statusTimer;
    private PrinterServiceConnection serviceConnection;


    /**
     * 开启线程，等待service
     */
    private void startWaitingForService() {
        // Runs the task on a new cached thread pool, so binding happens from that worker thread.
        new WaitGpServiceAsyncTask().executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * 启动并绑定打印服务
     */
    private void bindPrintService() {
        serviceConnection = new PrinterServiceConnection();
        Intent intent = new Intent(this, GpPrintService.class);
        // Starting it as well as binding keeps the service running after unbindService in
        // releaseResources until it is stopped.
        startService(intent);
        boolean bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        Logger.debug(TAG, "rst = " + bound);
    }

    /**
     * 初始化布局
     */
    @Override
    public void initViews() {
        // Sets the static activityContext from RootActivity, which the entry click handlers use to
        // start other screens.
        activityContext = this;
        setContentView(R.layout.activity_state);

        stateImage = (ImageView) findViewById(R.id.state_image);
        // The state entry is shown in its selected look: highlighted icon and yellow text.
        stateImage.setImageResource(R.mipmap.state_click);

        stateText = (TextView) findViewById(R.id.state_text);
        stateText.setTextColor(Color.YELLOW);

        templateLayout = (LinearLayout) findViewById(R.id.template);
        previewLayout = (LinearLayout) findViewById(R.id.preview);
        customLayout = (LinearLayout) findViewById(R.id.custom);
        mainTab = (RelativeLayout) findViewById(R.id.main_tab);
        backButton = (Button) findViewById(R.id.back);

        //左上角返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        paperState = (TextView) findViewById(R.id.state_paper);
        heatState = (TextView) findViewById(R.id.state_heat);
        coverState = (TextView) findViewById(R.id.state_cover);

    }

    /**
     * 监听模板，预览，自定义按钮
     */
    @Override
    public void initListeners() {
        // Binding starts before the receiver is registered; the first status answer can only come
        // after the service connects and the timer fires.
        startWaitingForService();//开启线程去获取service
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.device.real.status");
        filter.addAction("action.device.label.response");
        registerReceiver(statusReceiver, filter);

        //监听模板按钮
        templateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, TemplateActivity.class);
                activityContext.startActivity(intent);
                finish();
            }
        });

        //监听自定义按钮
        customLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, CustomActivity.class);
                activityContext.startActivity(intent);
                finish();
            }
        });

        //监听当前界面，点击其他部分，关闭当前界面
        mainTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //监听预览按钮
        previewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activityContext, MainActivity.class);
                intent.putExtra("show_preview", true);//传递值给主app，启动预览视图
                activityContext.startActivity(intent);
                finish();
            }
        });
    }

    /**
     * 释放资源
     */
    @Override
    public void releaseResources() {
        // The timer exists only after the service has connected, hence the null check; the
        // receiver and the binding come from initListeners.
        if (statusTimer != null) statusTimer.cancel();
        unregisterReceiver(statusReceiver);
        unbindService(serviceConnection);
    }

    /**
     * 绑定服务
     */
    class PrinterServiceConnection implements ServiceConnection {
        /**
         * 连接时获取service，并定时查询打印机状态
         */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            gpService = GpService.Stub.asInterface(service);
            Logger.debug(TAG, "mGpService=" + gpService);
            System.out.println("--------------------------------------");
            // Polls from delay 0 every 2000 ms on the timer's own thread; queryPrinterStatus is
            // called with 1500 as its last two arguments, and statusReceiver handles only replies
            // whose request code is 1500.
            statusTimer = new Timer();
            statusTimer.schedule(new TimerTask() {

                @Override
                public void run() {

                    try {
                        gpService.queryPrinterStatus(1, 1500, 1500);//查询打印机状态
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }, 0, 2000);
        }

        /**
         * 当service断开连接时，释放service
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug(TAG, "mGpService dis");
            // The polling stops with the service; onServiceConnected starts it again.
            if (statusTimer != null) statusTimer.cancel();
            gpService = null;
        }
    }

    /**
     * 等待service绑定完成，最多等待5秒
     */
    class WaitGpServiceAsyncTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Stays true unless the five-second deadline passes before gpService is set.
         */
        boolean isSuccess = true;

        @Override
        protected Boolean doInBackground(String... params) {
            //执行线程，等待bindPrintService()方法获得gpService不为null，即获取到service
            Logger.debug(TAG, "async task start");
            bindPrintService();
            // endTime is fixed five seconds after the start, and startTime is refreshed after each
            // check, so the loop ends once gpService is set or once a check sees the deadline
            // passed. Example: started at t=0 with 500 ms sleeps, the check at about t=6 s sees
            // startTime of about 5.5 s, past endTime at 5 s, and returns false.
            long startTime = System.currentTimeMillis();
            long endTime = startTime + (5 * 1000);
            while (gpService == null) {
                if (endTime < startTime) {
                    isSuccess = false;
                    break;
                }
                startTime = System.currentTimeMillis();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return isSuccess;
        }
    }

    /**
     * 查询打印机状态广播
    */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the real status action is decoded here; action.device.label.response is
            // registered too but is not handled.
            if (action.equals("action.device.real.status")) {
                int requestCode = intent.getIntExtra("printer.request_code", -1);
                System.out.println("-----------request-------------" + requestCode);
                if (requestCode == 1500) {
                    String message = "";
                    // A missing status extra defaults to 16, the 0x10 bit, which is read as a
                    // query timeout.
                    int status = intent.getIntExtra("action.printer.real.status", 16);
                    System.out.println("查询结果！");
                    // 0 sets all three labels to normal. Otherwise each set bit adds text to the
                    // message and sets its label: 1 (offline) marks all three as not obtained, 2
                    // is paper out, 4 is cover open, 8 is an error shown as over-heated, and 0x10
                    // (timeout) changes no label. Bits are tested in that order, so with 7 the
                    // offline text is overwritten by paper out and cover open while the heat label
                    // stays not obtained. Labels whose bit is clear keep whatever an earlier reply
                    // set.
                    if (status == 0) {
                        message = "打印机正常";
                        coverState.setText(getResources().getString(R.string.str_normal));
                        paperState.setText(getResources().getString(R.string.str_normal));
                        heatState.setText(getResources().getString(R.string.str_normal));
                    } else {
                        message = "打印机 ";
                        if ((byte) (status & 1) > 0) {
                            message += "脱机";
                            coverState.setText(getResources().getString(R.string.str_not_obtain));
                            paperState.setText(getResources().getString(R.string.str_not_obtain));
                            heatState.setText(getResources().getString(R.string.str_not_obtain));
                        }
                        if ((byte) (status & 2) > 0) {
                            message += "缺纸";
                            paperState.setText(getResources().getString(R.string.str_out_of_paper));
                        }
                        if ((byte) (status & 4) > 0) {
                            message += "打印机开盖";
                            coverState.setText(getResources().getString(R.string.str_open_cover));
                        }
                        if ((byte) (status & 8) > 0) {
                            message += "打印机出错";
                            heatState.setText(getResources().getString(R.string.str_over_heated));
                        }
                        if ((byte) (status & 0x10) > 0) {
                            message += "查询超时";
                        }

                    }

                    // The message is only printed to standard output; the screen shows the labels.
                    System.out.println("str = " + message);

                }
            }
        }
    };

}
