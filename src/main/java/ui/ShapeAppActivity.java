/*
 * Shows a share image with a button that closes the screen. onCreate sets the layout before
 * initViews, which decodes the share_a mipmap into a bitmap for the image view, and setListeners
 * makes the dismiss button call finish.
 */
package ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.handset.normal.R;

import java.io.InputStream;

/**
 * 分享界面
 */

public class ShapeAppActivity extends Activity {
    private Button dismissButton;
    private ImageView shareImage;


    /**
     * 关闭按钮监听
     */
    private void setListeners() {
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    /**
     * 初始化布局，加载分享图片
     */
    private void initViews() {
        dismissButton = (Button) findViewById(R.id.btn_dismiss);
        // The resource is read as a raw stream and decoded with BitmapFactory at its stored size.
        InputStream is = this.getResources().openRawResource(R.mipmap.share_a);
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        shareImage = (ImageView) this.findViewById(R.id.iv_share_url);
        shareImage.setImageBitmap(bitmap);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        initViews();
        setListeners();
    }
}
