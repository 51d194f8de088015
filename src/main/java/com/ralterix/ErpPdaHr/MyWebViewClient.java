/*
 * Intercepts WebView navigation for HrErpActivity. It shows the loading layout when a page starts
 * and hides it on finish or error. It adds the app version to main.php links, turns scanning links
 * into scanner launches, and downloads .apk links under WebRoot on a background thread before
 * handing them to the system installer. ParentActivity must be set before the client is attached,
 * because every callback dereferences it.
 */
package com.ralterix.ErpPdaHr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyWebViewClient extends WebViewClient {
	// 父Activity
	public HrErpActivity ParentActivity;

	@Override
	public void onPageFinished(WebView view, String url) {
		ParentActivity.loading_layout.setVisibility(View.GONE);// 加载完网页进度条消失
		super.onPageFinished(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		ParentActivity.loading_layout.setVisibility(View.VISIBLE);// 开始加载网页时显示进度条
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		ParentActivity.loading_layout.setVisibility(View.GONE);// 加载失败时进度条消失
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	/**
	 * 安装apk
	 * 
	 * @param filepath apk文件路径
	 */
	private void installApk(String filepath) {
		// 获取当前所要安装的Apk文件
		File apkFile = new File(filepath);
		// 调用系统安装器(PackageInstaller)来安装
		Intent i = new Intent();
		// 通知被系统中的安装程序启动时，请求于新的任务或栈中标识
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 在主导Intent中有分别要对两关键参数做设定：Action和Data
		// Action要呼叫系统内置安装者，必须要使用ACTION_VIEW的Action
		i.setAction(Intent.ACTION_VIEW);
		// Data就是要明示被安装之档案的路径和档名，是以URI的格式进行传入。
		String type = "application/vnd.android.package-archive";
		// A file URI to the downloaded apk, paired with the package-archive MIME type so
		// ACTION_VIEW resolves to the installer.
		Uri uri = Uri.fromFile(apkFile);
		i.setDataAndType(uri, type);
		ParentActivity.startActivity(i);
	}

	// 下载并安装程序
	public void DownloadInstallApk(final String downloadURL) {
		// 下载目录
		String sdcardpath = Environment.getExternalStorageDirectory().getPath()
				+ "/download_cache";
		// Creates download_cache under external storage if it is missing. mkdir creates only that
		// final directory level.
		File file = new File(sdcardpath);
		if (!file.exists()) {
			file.mkdir();
		}
		HttpGet httpGet = new HttpGet(downloadURL);

		try {
			// 用DefaultHttpClient创建HttpClient
			HttpClient client = new DefaultHttpClient();
			// 利用HttpGet向网站请求取得Http的状态
			HttpResponse response = client.execute(httpGet);
			// 成功取得从服务器传送过来的数据时
			if (response.getStatusLine().getStatusCode() == 200) {
				// 从HttpResponse中取得HttpEntity
				HttpEntity entity = response.getEntity();
				InputStream is = entity.getContent();
				// Every download writes to the same action.apk, so each new download replaces the
				// previous file.
				String filepath = sdcardpath + "/action.apk";
				FileOutputStream fos = new FileOutputStream(filepath);
				try {
					// 用来暂时存放取得的二进制数据
					byte[] tempData = new byte[8192];
					// 一段一段取得数据并写入文件
					int count;
					// Copies the stream in 8192-byte chunks until read returns -1 at the end of
					// the stream.
					while ((count = is.read(tempData)) != -1) {
						fos.write(tempData, 0, count);
					}
				} finally {
					// 关闭输入与输出数据流
					fos.close();
					is.close();
				}
				// The install starts only after both streams are closed, so the installer sees the
				// complete file. A non-200 status or any exception ends the method without
				// installing.
				installApk(filepath);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 页面处理
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// 返回false直接在网站中进行页面跳转，返回true则是客户自己处理链接click状态后的动作
		if (url.length() >= 9
				&& url.lastIndexOf("/main.php") == url.length() - 9) {
			// The check matches only URLs that end exactly in "/main.php" (9 characters), with no
			// query. For example, ".../main.php" is reloaded as ".../main.php?cur_ver=1.2".
			// Returning true keeps the WebView from also loading the original link.
			url = url + "?cur_ver=" + HrErpActivity.ExeVer;
			view.loadUrl(url);
			return true;
		} else {
			// 13 is the length of "/scanning.htm" and of "/scanning.php". A bare scanning URL
			// clears url_param, so a query from an earlier scan is not appended to the next
			// scanned.php load.
			if ((url.length() >= 13 && url.lastIndexOf("/scanning.htm") == url
					.length() - 13)
					|| (url.length() >= 13 && url.lastIndexOf("/scanning.php") == url
							.length() - 13)) {
				HrErpActivity.url_param = "";
				ParentActivity.initiateScan();
			} else {
				int iP = url.indexOf("/scanning.htm?");
				if (iP >= 0) {
					// Adding 14 skips "/scanning.htm?", so ".../scanning.htm?id=5&t=2" sets
					// url_param to "id=5&t=2".
					HrErpActivity.url_param = url.substring(iP + 14);
					ParentActivity.initiateScan();
				} else {
					iP = url.indexOf("/scanning.php?");
					if (iP >= 0) {
						HrErpActivity.url_param = url.substring(iP + 14);
						ParentActivity.initiateScan();
					} else {
						// Only .apk links that start with WebRoot are downloaded. The work runs on
						// a new thread because DownloadInstallApk does blocking network and file
						// I/O.
						if (url.length() >= 4
								&& url.lastIndexOf(".apk") == url.length() - 4
								&& url.startsWith(HrErpActivity.WebRoot)) {
							// 只从本站下载, 且不在界面线程
							final String apkUrl = url;
							new Thread(new Runnable() {
								public void run() {
									DownloadInstallApk(apkUrl);
								}
							}).start();
						}
					}
				}
			}
		}
		// Every path except the main.php rewrite returns false, so the WebView still loads the
		// link itself, including scanning and .apk links.
		return false;
	}
}
