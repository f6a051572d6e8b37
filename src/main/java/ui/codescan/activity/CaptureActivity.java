/*
 * A full-screen SurfaceView is created in onCreate. Once its surface exists the camera opens and
 * streams preview frames to onPreviewFrame, which tries to decode each one and finishes the
 * activity at the first hit. Frames without a code are dropped, and the camera is released on
 * pause or when the surface goes away.
 */
package ui.codescan.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * Scans a code with the camera. Each preview frame is decoded with zxing until one holds a code,
 * which goes back to the caller as the "result" text and the "type" ordinal of its BarcodeFormat.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            // The preview callback is registered before startPreview, so every frame from the
            // first one reaches onPreviewFrame.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // No camera, or another app holds it: the caller gets RESULT_CANCELED.
            Log.e("CaptureActivity", "camera not available", e);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame bytes are read with the current preview size, so the luminance plane is split
        // into rows of the right width.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Result result = decode(data, size.width, size.height);
        if (result != null) {
            setResult(RESULT_OK, new Intent().putExtra("result", result.getText())
                    .putExtra("type", result.getBarcodeFormat().ordinal()));
            finish();
        }
    }

    /** Decodes one NV21 preview frame (its luminance plane comes first); null when it holds no code. */
    public static Result decode(byte[] frame, int width, int height) {
        // The crop covers the whole frame (left 0, top 0, full width and height), and false keeps
        // the image unmirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            // MultiFormatReader tries every format zxing supports, after HybridBinarizer turns the
            // luminance into black and white.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // ReaderException covers both a missing code and an unreadable one, so such frames
            // return null and the next frame is tried.
            return null;
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping so no more frames reach a released camera;
            // nulling the field makes whichever of onPause and surfaceDestroyed runs second do
            // nothing.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
