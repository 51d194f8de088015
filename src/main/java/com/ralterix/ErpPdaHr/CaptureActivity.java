/*
 * Scans barcodes and QR codes from the camera preview and returns the decoded text to the caller.
 * onResume opens the camera, and the preview starts from whichever comes later: the resume, when
 * hasSurface is already set, or surfaceCreated. Each preview frame goes through the reader until
 * one decodes. On success the callback is cleared, the preview stops, and the text goes back under
 * the "QR_CODE" extra with RESULT_OK. The restart button runs startScan again.
 */
package com.ralterix.ErpPdaHr;

import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 扫描条码/二维码, 扫到后以 QR_CODE 返回结果
 */
public class CaptureActivity extends Activity {
	/**
	 * Opened in onResume and released and nulled in onPause; startPreview and startScan need it
	 * open.
	 */
	Camera mCamera;
	/**
	 * Read on every resume; onPreviewFrame uses its width and height to read the raw frame bytes,
	 * so a wrong size gives a wrong image.
	 */
	Camera.Size previewSize;
	SurfaceHolder mHolder;
	/**
	 * Set and cleared by the surface callback, so onResume only starts the preview once a surface
	 * exists to draw on.
	 */
	boolean hasSurface;
	ImageView scanLine;
	TranslateAnimation animation;
	MultiFormatReader reader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zbar_activity_capture);

		// 扫描线在取景框内上下移动
		scanLine = (ImageView) findViewById(R.id.capture_scan_line);
		// Only the Y delta moves, from 0 to 0.95 of the parent height; with REVERSE and INFINITE
		// the line takes 2000 ms down, 2000 ms up, and repeats.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
				Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT,
				0f, Animation.RELATIVE_TO_PARENT, 0.95f);
		animation.setDuration(2000);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.REVERSE);

		mHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mHolder.addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				hasSurface = true;
				startPreview();
			}

			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				hasSurface = false;
			}
		});

		Button restart = (Button) findViewById(R.id.capture_restart_scan);
		restart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 重新扫描
				startScan();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCamera = Camera.open();
		previewSize = mCamera.getParameters().getPreviewSize();
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is cleared before release so no frame is delivered for a released camera.
		mCamera.setPreviewCallback(null);
		mCamera.release();
		mCamera = null;
	}

	void startPreview() {
		try {
			mCamera.setPreviewDisplay(mHolder);
		} catch (IOException e) {
		}
		startScan();
	}

	void startScan() {
		// The callback is set again on every scan because a successful decode clears it; the
		// restart button relies on this.
		mCamera.setPreviewCallback(previewCb);
		mCamera.startPreview();
		scanLine.startAnimation(animation);
	}

	Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
		// The first width*height bytes are read as luminance, uncropped and not mirrored; a
		// 640x480 preview gives 307200 luminance bytes.
		public void onPreviewFrame(byte[] data, Camera camera) {
			// 预览帧的 Y 平面即亮度
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
					data, previewSize.width, previewSize.height, 0, 0,
					previewSize.width, previewSize.height, false);
			Result result;
			try {
				result = reader.decodeWithState(new BinaryBitmap(
						new HybridBinarizer(source)));
			} catch (ReaderException e) {
				// The callback stays set, so the next frame is tried.
				return; // 未识别, 继续扫描
			}
			// 扫到结果, 停止扫描并返回
			camera.setPreviewCallback(null);
			camera.stopPreview();
			scanLine.clearAnimation();
			Intent intent = new Intent();
			intent.putExtra("QR_CODE", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
