/*
 * Hosts a WebView that shows the server's pages and connects them to a native barcode scanner.
 * onCreate wires the toolbar buttons and, after 100 ms, simulates a Home click. That click
 * configures the WebView, attaches a MyWebViewClient that points back to this activity, and loads
 * main.php with the app version. MyWebViewClient calls initiateScan when a page navigates to a
 * scanning URL, first storing that URL's query in the static url_param. onActivityResult then
 * loads scanned.php with the code and that query. The statics WebRoot, ExeVer and url_param are
 * shared with MyWebViewClient.
 */
package com.ralterix.ErpPdaHr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public class HrErpActivity extends Activity {
	// 根节点
	public static String WebRoot = "http://www.hr-erp.example/";
	// 版本
	public static String ExeVer;
	Handler handler;
	private static final int SCANNING_REQUEST_CODE = 1;
	LinearLayout loading_layout;
	WebView mwebview;
	public static String url_param;

	/**
	 * Returns this package's versionName, or an empty string when the lookup throws
	 * NameNotFoundException.
	 */
	public static String getVersionName(Context context) {
		PackageManager pm = context.getPackageManager();// context为当前Activity上下文
		PackageInfo pi;
		String versionStr = "";
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			versionStr = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionStr;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mwebview = (WebView) this.findViewById(R.id.webView1);
		mwebview.getSettings().setJavaScriptEnabled(true);
		mwebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		// 获取加载布局组件实例
		loading_layout = (LinearLayout) findViewById(R.id.loading_layout);

		Button go = (Button) this.findViewById(R.id.buttonHome);
		go.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mwebview.getSettings().setJavaScriptEnabled(true);
				mwebview.getSettings().setLoadsImagesAutomatically(true);
				mwebview.getSettings().setSupportZoom(true);
				mwebview.getSettings().setBuiltInZoomControls(true);
				mwebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				MyWebViewClient mywebClient = new MyWebViewClient();
				mywebClient.ParentActivity = HrErpActivity.this;
				mwebview.setWebViewClient(mywebClient);
				// ExeVer must be set before the first load, so that MyWebViewClient's main.php
				// rewrite appends the current version instead of null.
				ExeVer = getVersionName(HrErpActivity.this);
				mwebview.loadUrl(WebRoot + "ErpPda/main.php?silence=1&cur_ver="
						+ ExeVer);
			}
		});

		Button Refresh = (Button) this.findViewById(R.id.buttonRefresh);
		Refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mwebview.reload();
			}
		});
		Button back = (Button) this.findViewById(R.id.buttonBack);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 退出当前应用程序到桌面。
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		// 延时100ms
		handler = new Handler();
		// Runs once, 100 ms after onCreate. removeCallbacks drops any further pending post of this
		// same runnable.
		Runnable runnable = new Runnable() {
			public void run() {
				// 模拟点击首页
				Button go = (Button) HrErpActivity.this
						.findViewById(R.id.buttonHome);
				go.performClick();
				// 清空handler数据
				handler.removeCallbacks(this);
			}
		};
		handler.postDelayed(runnable, 100);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history. The default key handling runs only when
		// there is no page to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && mwebview.canGoBack()) { // 表示按返回键
			mwebview.goBack(); // 后退
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The request code lets onActivityResult pick out this scan's result.
	 */
	public void initiateScan() {
		Intent openCameraIntent = new Intent();
		openCameraIntent.setClass(this, CaptureActivity.class);
		startActivityForResult(openCameraIntent, SCANNING_REQUEST_CODE);
	}

	/**
	 * 处理二维码扫描结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCANNING_REQUEST_CODE:
			// 处理扫描结果（在界面上显示）
			if (resultCode == RESULT_OK) {
				String UPCScanned = data.getStringExtra("QR_CODE");
				// Example: a scan of "A B" with url_param "id=5" loads WebRoot +
				// "ErpPda/scanned.php?bc=A%20B&id=5". When url_param is empty, nothing is appended
				// after the code.
				String url = WebRoot + "ErpPda/scanned.php?bc=" + Uri.encode(UPCScanned);
				if (url_param != null && url_param.length() > 0) {
					url = url + "&" + url_param;
				}
				mwebview.loadUrl(url);
			} else {
				// Any result other than RESULT_OK, including a cancel, only shows the toast and
				// leaves the current page as it is.
				Toast.makeText(HrErpActivity.this, "取扫码结果出错", 2000).show();
			}
			break;
		}
	}

}
