/*
 * Robolectric tests that drive HrErpActivity through its WebView, its MyWebViewClient and the
 * CaptureActivity it starts for a scan. Every test builds a new activity. client() runs the main
 * looper forward before it returns the client, so the delayed home-page load has already happened.
 * The tests call shouldOverrideUrlLoading directly, then check the last loaded URL, the started
 * intents and the static url_param. The scanner tests draw a code into a synthetic YUV frame, push
 * it through ShadowCamera and pass the scanner's result back by hand.
 */
package com.ralterix.ErpPdaHr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class HrErpActivityTest {
	/**
	 * Built from WebRoot when the class loads, so the apk test's later change to WebRoot does not
	 * alter it.
	 */
	static final String ERP = HrErpActivity.WebRoot + "ErpPda/";
	HrErpActivity activity;
	WebView webView;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(HrErpActivity.class).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView1);
	}

	MyWebViewClient client() {
		// Runs the main-looper tasks due within 100 ms, which includes the home-page load posted
		// during setup.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (MyWebViewClient) shadowOf(webView).getWebViewClient();
	}

	String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	@Test
	public void startLoadsHomePage100msLater() {
		// Nothing is loaded before the looper idles, so the home page is not loaded during setup
		// itself.
		assertNull(lastUrl());
		assertNotNull(client());
		assertEquals(ERP + "main.php?silence=1&cur_ver=1.0", lastUrl());
	}

	@Test
	public void buttonsRefreshAndExit() {
		activity.findViewById(R.id.buttonRefresh).performClick();
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		activity.findViewById(R.id.buttonBack).performClick();
		// The exit button kills the app's own process; ShadowProcess records the pid instead.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void backKeyGoesBackThenLeaves() {
		shadowOf(webView).setCanGoBack(true);
		// With history the back key only goes back; without history it finishes the activity.
		pressBack();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		shadowOf(webView).setCanGoBack(false);
		pressBack();
		assertTrue(activity.isFinishing());
	}

	void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void loadingShownWhileLoading() {
		MyWebViewClient client = client();
		client.onPageStarted(webView, ERP, null);
		assertEquals(View.VISIBLE, activity.loading_layout.getVisibility());
		client.onPageFinished(webView, ERP);
		assertEquals(View.GONE, activity.loading_layout.getVisibility());
		client.onPageStarted(webView, ERP, null);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; after an error the loading layout must hide even
		// though onPageFinished never ran.
		client.onReceivedError(webView, -2, "", ERP);
		assertEquals(View.GONE, activity.loading_layout.getVisibility());
	}

	@Test
	public void links() {
		MyWebViewClient client = client();
		// main.php is handled by the client itself and reloaded with cur_ver added.
		assertTrue(client.shouldOverrideUrlLoading(webView, ERP + "main.php"));
		assertEquals(ERP + "main.php?cur_ver=1.0", lastUrl());
		// "scanning.htm" appearing only after the '?' is left to the WebView and starts nothing.
		assertFalse(client.shouldOverrideUrlLoading(webView, ERP + "list.php?scanning.htm"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The query after '?' is kept in the static url_param so it can be added to scanned.php;
		// with no query it becomes "".
		client.shouldOverrideUrlLoading(webView, ERP + "scanning.htm?a=1");
		assertEquals(CaptureActivity.class.getName(), shadowOf(activity)
				.getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals("a=1", HrErpActivity.url_param);
		client.shouldOverrideUrlLoading(webView, ERP + "scanning.php");
		assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("", HrErpActivity.url_param);
	}

	@Test
	public void scanResultWithoutParamsOrCancelled() {
		client().shouldOverrideUrlLoading(webView, ERP + "scanning.php");
		IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		// A null here stands for static state lost when the process is recreated; scanned.php must
		// still load without any extra parameters.
		HrErpActivity.url_param = null;// 进程被杀后重建
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK,
				new Intent().putExtra("QR_CODE", "4 2&#"));
		// Space, '&' and '#' are percent-encoded, so "4 2&#" becomes 4%202%26%23 and cannot split
		// the query.
		assertEquals(ERP + "scanned.php?bc=4%202%26%23", lastUrl());
		// A cancel only shows a toast; the last URL stays the same.
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
		assertEquals("取扫码结果出错", ShadowToast.getTextOfLatestToast());
		assertEquals(ERP + "scanned.php?bc=4%202%26%23", lastUrl());
	}

	CaptureActivity openScanner(IntentForResult scan) {
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class,
				scan.intent).setup().get();
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.capture_preview);
		// 系统建好预览 Surface
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(preview.getHolder());
		}
		return capture;
	}

	static byte[] frame(BarcodeFormat format) throws Exception {
		// 640*480*3/2 = 460800 bytes: a 640x480 luminance plane followed by chroma at half that
		// size, so the camera preview size must be 640x480.
		byte[] yuv = new byte[640 * 480 * 3 / 2];
		// 255 makes a white background; only the dark modules are written.
		Arrays.fill(yuv, (byte) 255);
		BitMatrix code = new MultiFormatWriter().encode("036000291452", format, 400, 200);
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				if (code.get(x, y)) {
					// The 400x200 code is placed at offset (100,100) in the luminance plane and
					// reaches x 499 and y 299, inside 640x480.
					yuv[(y + 100) * 640 + x + 100] = 0;
				}
			}
		}
		return yuv;
	}

	@Test
	public void scannerReadsQrAndUpcAndAppLoadsScanned() throws Exception {
		MyWebViewClient client = client();
		for (BarcodeFormat format : new BarcodeFormat[] { BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A }) {
			client.shouldOverrideUrlLoading(webView, ERP + "scanning.htm?a=1");
			IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
			CaptureActivity capture = openScanner(scan);
			ShadowCamera camera = shadowOf(capture.mCamera);
			// A clear frame decodes on the first try, so the scanner finishes at once.
			camera.invokePreviewCallback(frame(format));
			assertTrue(capture.isFinishing());
			// The scanner's result code and intent are passed to the opener by hand.
			shadowOf(activity).receiveResult(scan.intent, shadowOf(capture).getResultCode(),
					shadowOf(capture).getResultIntent());
			// a=1 from the scanning URL is appended after the encoded bc value.
			assertEquals(ERP + "scanned.php?bc=036000291452&a=1", lastUrl());
		}
	}

	@Test
	public void blankFrameKeepsScanningAndRestartStartsAgain() {
		client().shouldOverrideUrlLoading(webView, ERP + "scanning.htm");
		CaptureActivity capture = openScanner(shadowOf(activity).getNextStartedActivityForResult());
		ShadowCamera camera = shadowOf(capture.mCamera);
		assertTrue(camera.isPreviewing());
		// An all-blank frame holds no code; the callback stays set and the preview keeps running.
		camera.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertFalse(capture.isFinishing());
		assertTrue(camera.isPreviewing());
		// The preview is stopped by hand so the check shows the button alone restarts the preview
		// and the animation.
		capture.mCamera.stopPreview();
		capture.findViewById(R.id.capture_restart_scan).performClick();
		assertTrue(camera.isPreviewing());
		assertNotNull(capture.findViewById(R.id.capture_scan_line).getAnimation());
	}

	@Test
	public void apkLinkDownloadsAndInstalls() throws Exception {
		byte[] apk = "apk bytes".getBytes();
		CompletableFuture<Boolean> linkReturned = new CompletableFuture<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ErpPdaHr.apk", exchange -> {
			// 链接先返回才应答: 下载不可占住界面线程
			boolean ok = linkReturned.completeOnTimeout(false, 2, TimeUnit.SECONDS).join();
			exchange.sendResponseHeaders(ok ? 200 : 404, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		server.start();
		String webRoot = HrErpActivity.WebRoot;
		try {
			String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			HrErpActivity.WebRoot = root;
			MyWebViewClient client = client();
			// Neither the localhost host nor missing.apk may lead to an install; the check after
			// the 200 ms sleep confirms that no second intent appeared.
			client.shouldOverrideUrlLoading(webView, root.replace("127.0.0.1", "localhost") + "ErpPdaHr.apk");
			client.shouldOverrideUrlLoading(webView, root + "missing.apk");
			client.shouldOverrideUrlLoading(webView, root + "ErpPdaHr.apk");
			linkReturned.complete(true);
			Intent install = null;
			// Polls up to 500 × 10 ms = 5 s for the background download to start the installer.
			for (int i = 0; install == null && i < 500; i++) {
				Thread.sleep(10);
				install = shadowOf(activity).getNextStartedActivity();
			}
			File file = new File(Environment.getExternalStorageDirectory(), "download_cache/action.apk");
			assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(file.getPath(), install.getData().getPath());
			Thread.sleep(200);
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			// WebRoot is static, so it is restored even if an assertion fails, keeping other tests
			// on the real root.
			HrErpActivity.WebRoot = webRoot;
			server.stop(0);
		}
	}
}
