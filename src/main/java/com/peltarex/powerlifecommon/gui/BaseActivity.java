/*
 * Base for the app's screens: it puts the saved notice into a bottom TextView that opens
 * NoticeActivity, builds the progress dialogs for ids 3, 5, 6 and 7, turns server error codes into
 * toasts, checks connectivity and handles the options menu. The update check reads version.json
 * from StringConfig.DOWNLOAD_URL off the UI thread. If its versionCode is higher than the
 * installed one, it offers a dialog that downloads the named file on another thread and hands it
 * to the installer. The static activityList and isShow are shared by all subclass instances, and
 * showToast posts to the UI thread so background threads may call it.
 */
package com.peltarex.powerlifecommon.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.peltarex.android.util.StringConfig;
import com.peltarex.android.webservice.HandlerService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 所有界面的基类：打开的界面列表、进度框、错误码提示、网络检测、检查更新、菜单及底部公告
 */
public class BaseActivity extends Activity {
	/** 当前打开的界面，换肤和退出时逐个关闭 */
	public static List<Activity> activityList = new ArrayList<Activity>();
	/** 检查更新时已是最新版本是否提示（菜单检查时为true，启动时自动检查为false） */
	public static boolean isShow = true;

	protected HandlerService handlerService;
	protected JSONObject json;
	protected String parems;
	protected SharedPreferences setInfo;
	/** 是否在底部显示公告（布局中有R.id.bottom_notice时） */
	protected boolean show_bottom_notice = true;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the subclass's onCreate has set its layout, so the lookup can find the view;
		// a layout without bottom_notice, or a subclass that cleared show_bottom_notice before
		// this point, gets no notice.
		TextView notice = (TextView) findViewById(R.id.bottom_notice);
		if (show_bottom_notice && notice != null) {
			// Reads the text saved under NOTICE_NAME in SET_INFO, which is empty until something
			// has been saved.
			notice.setText(getSharedPreferences(StringConfig.SET_INFO, MODE_PRIVATE).getString(StringConfig.NOTICE_NAME, ""));
			notice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(BaseActivity.this, NoticeActivity.class));
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the destroyed screen, so the exit menu does not finish it a second time.
		activityList.remove(this);
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = new ProgressDialog(this);
		// Ids 6 and 7 share one message; any other id goes to Activity's default, which returns
		// null, so showDialog with an unknown id shows nothing.
		switch (id) {
		case 3:
			dialog.setMessage("正在加载数据，请稍候......");
			break;
		case 5:
			dialog.setMessage("正在登录，请稍候......");
			break;
		case 6:
		case 7:
			dialog.setMessage("正在提交，请稍候......");
			break;
		default:
			return super.onCreateDialog(id);
		}
		dialog.setIndeterminate(true);
		// Back cancels the dialog; the work it stands for is not stopped here.
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * 提示服务器返回的错误码（可在子线程中调用）
	 */
	public void checkErrorcode(String errorcode) {
		final String message;
		// The constants are compared against the code, so a null errorcode falls through to the
		// generic server message.
		if (Constants.LoginResultType.LOGIN_FAIL_USER_NO_EXIST.equals(errorcode)) {
			message = "用户不存在或输入信息有误......";
		} else if (Constants.LoginResultType.LOGIN_PASSWORD_FAIL.equals(errorcode)) {
			message = "密码错误......";
		} else if (Constants.LoginResultType.LOGIN_FAIL_ACCOUNT_LOCKED.equals(errorcode)) {
			message = "账户已经被锁定......";
		} else if (Constants.LoginResultType.LOGIN_FAIL_ACCOUNT_FORBID.equals(errorcode)) {
			message = "账户被禁止使用......";
		} else if (Constants.LoginResultType.LOGIN_PASSWORD_FAIL_INPUT_FIVE_ERROR.equals(errorcode)) {
			message = "输入错误密码超过5次......";
		} else if (Constants.LoginResultType.LOGIN_FAIL_NO_ACTIVE.equals(errorcode)) {
			message = "账户未激活......";
		} else {
			message = StringConfig.SERVER_UNUSE;
		}
		showToast(message);
	}

	/**
	 * 是否有可用的数据网络
	 */
	public boolean checkNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null and counts as no network; a network that is still
		// connecting also counts as none.
		return info != null && info.isConnected();
	}

	/**
	 * 无网络时提示用户设置网络
	 */
	public AlertDialog.Builder onCreateAlertDialog() {
		return new AlertDialog.Builder(this).setTitle("网络设置").setMessage("当前网络不可用，是否设置网络？")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
					}
				}).setNegativeButton("取消", null);
	}

	/**
	 * 检查新版本（在子线程中调用）：服务器的version.json给出最新版本号及安装文件名
	 */
	public void checkNewVersion() {
		try {
			// The download runs on the calling thread, so this must not run on the UI thread;
			// malformed JSON, a missing key and a failed download all end in the catch.
			JSONObject version = new JSONObject(new String(download(StringConfig.DOWNLOAD_URL + "version.json"), "UTF-8"));
			final String versionName = version.getString("versionName");
			final String fileName = version.getString("fileName");
			// Only a strictly higher code offers the update: server 12 against installed 11 shows
			// the dialog, while 11 against 11 shows the up-to-date toast when isShow is set.
			if (version.getInt("versionCode") > getPackageManager().getPackageInfo(getPackageName(), 0).versionCode) {
				// The dialog is built on the UI thread because this method runs on a worker
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(BaseActivity.this).setTitle("软件更新")
								.setMessage("发现新版本" + versionName + "，是否更新？")
								.setPositiveButton("更新", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										downloadNewVersion(fileName);
									}
								}).setNegativeButton("以后再说", null).show();
					}
				});
			} else if (isShow) {
				showToast("当前已是最新版本");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// When isShow is false, as in the automatic launch check, failures stay silent.
			if (isShow) {
				showToast(StringConfig.NET_UNUSE);
			}
		}
	}

	/** 下载安装文件到存储卡，记下文件名（下次启动时删除），交给安装程序 */
	private void downloadNewVersion(final String fileName) {
		Toast.makeText(this, "正在下载新版本......", Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The file is saved under its server name in the external storage root; an
					// existing file with that name is overwritten.
					File file = new File(Environment.getExternalStorageDirectory(), fileName);
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(download(StringConfig.DOWNLOAD_URL + fileName));
					fos.close();
					// The name is stored before the installer is started.
					getSharedPreferences(StringConfig.SET_INFO, MODE_PRIVATE).edit()
							.putString(StringConfig.STORENAME, fileName).commit();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					// showToast is used because this code runs off the UI thread.
					showToast("下载失败，请稍候重试......");
				}
			}
		}).start();
	}

	private static byte[] download(String url) throws Exception {
		// Reads the whole response into memory in 4096-byte chunks; the stream is closed only
		// after a complete read.
		InputStream is = new URL(url).openStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		is.close();
		return bos.toByteArray();
	}

	private void showToast(final String message) {
		// Posts the toast to the UI thread, so callers on any thread may use it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.check:// 检查更新
			new Thread() {
				public void run() {
					// Set before the check, so a check started from the menu reports an up-to-date
					// version and network failures.
					isShow = true;
					checkNewVersion();
				}
			}.start();
			break;
		case R.id.skin:// 皮肤
			startActivity(new Intent(this, SkinActivity.class));
			break;
		case R.id.about:// 关于
			String versionName = "";
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}
			new AlertDialog.Builder(this).setTitle(R.string.about_action)
					.setMessage(getString(R.string.app_name) + " " + versionName)
					.setPositiveButton(R.string.ok_action, null).show();
			break;
		case R.id.exit:// 退出
			// Finishes every listed screen and then this one; each screen leaves the list only
			// later, in its own onDestroy, so the indexes stay stable during the loop.
			for (int i = 0; i < activityList.size(); i++) {
				activityList.get(i).finish();
			}
			finish();
			break;
		}
		// Handled items also fall through to super, and its result is returned.
		return super.onOptionsItemSelected(item);
	}
}
