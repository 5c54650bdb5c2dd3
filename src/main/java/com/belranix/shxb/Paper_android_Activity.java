/*
 * Hosts a PhoneGap web app whose start page is the bundled index.html, shown behind a splash
 * image. When a version file exists in the app's data directory, splashhandler runs 7 seconds
 * after loading. If that file names a version different from the installed one, it offers to
 * download the APK to external storage, checks its signature and hands it to the system installer.
 * Separately, a daemon timer polls a JSON endpoint for push messages, storing the last message id
 * in id.txt. It then passes control through handlerT to the main thread, where move() starts or
 * stops messageService.
 */
package com.belranix.shxb;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.belranix.movement.messageService;
import com.phonegap.DroidGap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as isMoveMent, isVersionFileValid, str_content and str_messageId are written by the
 * timer thread in taskTS and read on the main thread in move(), with no synchronization.
 */
public class Paper_android_Activity extends DroidGap {
	/**
	 * Filled from the version file's "url" field by splashhandler, and read later when the user
	 * taps the update button.
	 */
	private String apkUrl = null;
	private static final String APKNAME = "paper.apk";
	/**
	 * True only when the version file exists at launch; it is the only gate on scheduling the
	 * update check.
	 */
	private boolean flag = false;
	/**
	 * Created during construction on the main thread, so runnables posted from the download thread
	 * or with a delay run on the main thread.
	 */
	private Handler handler = new Handler();
	public String pag_name = "";		// 获取程序包名
	public String f_version = "";		// 版本管理文件路径
	public String Alert_title = "";		// 提示
	private Timer timer;

	// 消息推送
	private String str_type;
	/**
	 * Holds the last known message id, from id.txt or the server; empty means none, and "0" is
	 * treated like empty when building the request URL.
	 */
	private String str_messageId;
	/**
	 * Null, "0" and "-1" all mean there is nothing to show, and move() stops the service for any
	 * of them; any other value is message text passed to the service.
	 */
	private String str_content;
	/**
	 * The server's "type" value; -1 means no value has been received, and then the "tuisong" extra
	 * is left off.
	 */
	private int int_send;

	// 消息推送定时器
	private Timer timerTS;

	// 版本管理文件内容是否有效
	private boolean isVersionFileValid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.v("XXXX", "OOOO");
		initStr();

		/*
		 * 解决版本更新
		 * 注意点：
		 * a、软件版本的管理用一个文件来管理，这样升级后也可以更新
		 * b、软件是第一次进入，因此不会弹出更新对话框，即使有版本
		 * c、软件的版本更新放在了后面，先进首页，再弹出对话框
		 */
		File ifile = new File(f_version);
		// The file's existence alone sets isVersionFileValid here; its field count is checked
		// later by getVersion.
		if (ifile.exists()) {
			Log.v("iflie", "iflie");
			flag = true;
			isVersionFileValid = true;
			Log.i("isEtrue1", "111111111");
		} else {
			isVersionFileValid = false;
			Log.i("isEfalse1", "111111111");
		}

		// 应用启动加载loading动画
		super.setIntegerProperty("splashscreen", R.drawable.splash);
		// 应用加载的主文件
		super.loadUrl("file:///android_asset/www/index.html"); // 加载应用启动的第一页
		if (flag) {
			// Runs splashhandler on the main thread 7000 ms after the page starts loading, so the
			// update dialog appears over the first page.
			handler.postDelayed(new splashhandler(), 7000);
		}

		/*
		 * 解决消息推送，思路：
		 * 1、用定时器
		 * 2、判断网络连接
		 * 3、获取网络服务器的数据，主要是“id”
		 * 4、判断“id”的工作做在后增的线程中，传值用handler
		 * 5、移动服务的启动关闭放在了主线程当中
		 */
		// 第一次轮询设置为30s后，其后每隔10分钟轮询一次，
		// 轮询工作放在后台，避免拖慢进度，妨碍用户进入首页
		long delay = (long) (0.5 * 60 * 1000);		// 延迟30秒
		long period = 10 * 60 * 1000;		// 其后隔period执行一次
		// A daemon Timer does not keep the process alive; taskTS runs on this timer's single
		// background thread, first after 30000 ms and then every 600000 ms.
		timerTS = new Timer(true);
		timerTS.schedule(taskTS, delay, period);
	}

	// 程序读入开始函数
	public void initStr() {
		Log.i("isEtrue2", "222222");
		// Provisional value only, since onCreate overwrites it from the file's existence right
		// after initStr returns.
		isVersionFileValid = true;
		int_send = -1;
		pag_name = getPackageName();
		Alert_title = this.getString(R.string.app_name) + "提示";
		// Push polling defaults to on until the version file's movement field says "off".
		isMoveMent = true;

		/*
		 * 消息推送
		 */
		str_type = "announce";
		str_messageId = "";
		str_content = null;
		str_uid = "1904";

//		外网网址
		str_url = "http://m.news-portal.example/index.php/Json/index";

		/*
		 * 版本更新，放在data/data目录下，这样不用获得SD卡的读写权限 version存放在
		 * /data/data/<包名>/version.txt
		 */
		f_version = "/data/data/" + pag_name + "/version.txt";
	}

	// 屏幕方向等配置变化时调用
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			// Only the superclass handling has any effect, and exceptions from it are swallowed.
			super.onConfigurationChanged(newConfig);
			if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			} else {
				int orientation = this.getResources().getConfiguration().orientation;
			}
		} catch (Exception ex) {
		}
	}

	// 获取版本号
	public HashMap<String, String> getVersion() throws IOException {

		HashMap<String, String> hashMap = new HashMap<String, String>();

		File file = new File(f_version);
		if (file.exists()) {
			FileInputStream is = new FileInputStream(file);
			// The whole file is read with a single read call into a buffer sized from the file
			// length.
			int lenght = (int) file.length();
			byte[] temp = new byte[lenght];
			is.read(temp, 0, lenght);
			String display = EncodingUtils.getString(temp, "utf-8");
			is.close();
			Log.v("version", display);
			// The pipe must be escaped because split takes a regular expression.
			String[] ss = display.split("\\|");
			// The format is "oldVersion|newVersion|url|movement". Any other field count marks the
			// file invalid. A missing file leaves isVersionFileValid unchanged.
			if (ss.length == 4) {
				hashMap.put("oldVersion", ss[0]);
				hashMap.put("newVersion", ss[1]);
				hashMap.put("url", ss[2]);
				hashMap.put("movement", ss[3]);
				isVersionFileValid = true;
				Log.i("isEtrue3", "33333333333");
			} else {
				isVersionFileValid = false;
				Log.i("isEfalse2", "22222222");
			}
		}

		return hashMap;
	}

	// 设置版本号
	private void setVersion(String string) throws IOException {

		// 获得存放版本号的位置
		File file = new File(f_version);
		// Overwrites an existing version file only and never creates one.
		if (file.exists()) {
			// 将版本号保存至版本管理文件
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(string.getBytes());
			fos.close();
		}
	}

	// 后台下载安装程序
	void downFile(final String url) {
		// pBar must already be built; the update button's click handler creates it before calling
		// this.
		pBar.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				try {
					HttpResponse response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						// Written to paper.apk at the external storage root, the same path
						// update() later reads.
						File file = new File(getSDPath() + "/" + APKNAME);
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						// Copies in 1024-byte chunks until read returns -1 at the end of the
						// stream.
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}

					// down() and downFailed() post to handler, so pBar is dismissed and the toast
					// shown on the main thread rather than on this worker thread.
					down();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					downFailed();
				} catch (IOException e) {
					e.printStackTrace();
					downFailed();
				}
			}
		}.start();
	}

	// 下载完了显示安装更新
	void down() {
		handler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				update();
			}
		});
	}

	// 下载失败时关闭进度框并提示
	void downFailed() {
		handler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_LONG).show();
			}
		});
	}

	// 程序安装函数
	void update() {
		String fileName = getSDPath() + "/" + APKNAME;
		File apkFile = new File(fileName);
		// The file is deleted and installation is refused unless its package name and signatures
		// match the running app.
		if (!isSignedLikeThisApp(apkFile)) {
			apkFile.delete();
			Toast.makeText(getApplicationContext(), "安装包校验失败", Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// ACTION_VIEW with the package-archive MIME type hands the file to the system installer.
		intent.setDataAndType(Uri.fromFile(new File(fileName)),
				"application/vnd.android.package-archive");
		startActivity(intent);
	}

	// 安装包须与本程序包名相同且签名一致
	private boolean isSignedLikeThisApp(File apkFile) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		// A null result means the file could not be parsed as a package; a different package name
		// also fails.
		if (archive == null || archive.signatures == null
				|| !pag_name.equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(pag_name, PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element in order, so both the
			// count and each signature must match.
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// 下载到sdcard中获得路径
	private String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在

		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取根目录
		}
		return sdDir.toString();
	}

	public int getVerCode(Context context) {
		int verCode = -1;
		try {
			// Stays -1 when the package name cannot be found.
			verCode = context.getPackageManager().getPackageInfo(pag_name, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return verCode;
	}

	// 版本名
	public String getVerName(Context context) {
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(pag_name, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}

	// 获得程序名字
	public static String getAppName(Context context) {
		return context.getResources().getText(R.string.app_name).toString();
	}

	// 确认提示框
	private Dialog dialog;
	private ProgressDialog pBar;

	/**
	 * 是否退出
	 */
	private Dialog ExitDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setIcon(R.drawable.icon);
		builder.setTitle(Alert_title);
		// 设置内容.
		builder.setMessage("确定退出么?");
		// 设置确定按钮
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling the timer before finish stops any further polling and service
				// restarts after exit.
				timerTS.cancel();
				finish();
			}
		});
		// 设置取消按钮
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		return builder.create();
	}

	// 按下返回键退出程序
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event shows the dialog; auto-repeat events from a held key go to
		// the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ExitDialog(this).show();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 启动后检查版本更新
	class splashhandler implements Runnable {

		public void run() {

			HashMap<String, String> hashMap = new HashMap<String, String>();
			try {
				hashMap = getVersion();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// The installed versionName is compared as a string. Any difference, not only a higher
			// number, shows the dialog: installed "1.0" against a file value of "1.1", or of
			// "0.9", both prompt.
			String oldVersion = getVerName(Paper_android_Activity.this);
			String newVersion = hashMap.get("newVersion");
			// A missing file or a wrong field count leaves the map empty, so newVersion is null
			// and nothing is shown.
			if (newVersion == null) {

			} else {
				apkUrl = hashMap.get("url");
				Log.v("dantengo", oldVersion);
				Log.v("dantengn", newVersion);
				Log.v("dantengu", apkUrl);
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(newVersion).append("|")
						.append(newVersion).append("|").append(apkUrl);
				// Stores "newVersion|newVersion|url", for example "1.1|1.1|u" when the url field
				// is u.
				string = stringBuilder.toString();
				if (!newVersion.equals(oldVersion)) {
					Toast.makeText(getApplicationContext(),
							"版本" + newVersion, Toast.LENGTH_LONG).show();
					dialog = new AlertDialog.Builder(Paper_android_Activity.this)
							.setTitle("软件更新")
							.setMessage("是否更新？")
							.setPositiveButton(
									"更新",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int which) {
											pBar = new ProgressDialog(
													Paper_android_Activity.this);
											pBar.setTitle("正在下载");
											pBar.setMessage("请稍候...");
											pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
											// Storage is checked again at click time, because the
											// download is written to external storage.
											if (Environment.getExternalStorageState().equals(
													Environment.MEDIA_MOUNTED)) {
												downFile(apkUrl);
											} else {
												Toast.makeText(
														getApplicationContext(),
														"SD卡不存在，无法更新，请先检查SD卡.",
														Toast.LENGTH_LONG).show();
											}
										}
									})
							.setNegativeButton("暂不更新",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int whichButton) {
										}
									}).create();
					dialog.show();// 显示更新对话框
				}
			}
		}
	}

	/*-----------------------------以下是消息推送-------------------------------*/
	private String string;

	// http服务器地址
	private String str_url;

	// uid（客户ID，用来标示唯一性，从而推送针对性的消息）
	private String str_uid;

	// 消息推送任务
	final Handler handlerT = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what == 2, sent by taskTS after each request, triggers move(); other codes pass
			// straight to the superclass.
			switch (msg.what) {
			case 2:
				// 推送服务
				move();
				break;
			}
			super.handleMessage(msg);
		}
	};

	// 启动移动服务
	private boolean isMoveMent;

	public void move() {
		// 判断网络，如果有网络就启动服务
		if (isConnect(Paper_android_Activity.this)) {
			// isMoveMent is set on the timer thread from the version file's movement field.
			if (isMoveMent) {
				Intent intent = new Intent(Paper_android_Activity.this,
						messageService.class);
				intent.putExtra("content", str_content);
				// "0" means the server reported no message and "-1" means the request failed; in
				// both cases the service is stopped and the content cleared.
				if (str_content == null || str_content.equals("0")
						|| str_content.equals("-1")) {
					stopService(intent);
					str_content = null;
				} else {
					if (int_send != -1) {
						intent.putExtra("tuisong", int_send);
					}
					// Stopping first makes startService restart the service, so it receives the
					// new content and tuisong extras.
					stopService(intent);
					startService(intent);
				}
			} else {
				Intent intent = new Intent(this, messageService.class);
				stopService(intent);
			}
		}
	}

	// 后台定时请求服务器获取推送消息
	TimerTask taskTS = new TimerTask() {
		@Override
		public void run() {
			Message message;
			// With no network the whole poll is skipped, and move() is not triggered.
			if (isConnect(Paper_android_Activity.this)) {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				try {
					hashMap = getVersion();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// Only the exact values "on" and "off" change isMoveMent; any other value keeps
				// the previous setting, and an invalid or wrongly shaped file forces polling on.
				if (isVersionFileValid) {
					if (hashMap.get("movement").equals("on")) {
						isMoveMent = true;
					} else if (hashMap.get("movement").equals("off")) {
						isMoveMent = false;
					}
				} else {
					isMoveMent = true;
				}
				if (isMoveMent) {
					// The network request runs on the timer thread; the message is sent whatever
					// the result, and move() decides from str_content.
					requestJson();
					message = new Message();
					message.what = 2;
					handlerT.sendMessage(message);
				}
			}
		}
	};

	private JSONObject GetJsonObject(String uri) {
		JSONObject jsonobj = null;
		try {
			/* 创建一个StringBuilder对象存储从服务器获取的数据 */
			StringBuilder builder = new StringBuilder();
			/* 创建一个HttpGet请求 */
			HttpGet httpRequest = new HttpGet(uri);

			HttpParams p = new BasicHttpParams();
			// Both connecting and each socket read give up after 30000 ms, which ends up in the
			// catch with str_content set to "-1".
			HttpConnectionParams.setConnectionTimeout(p, 30 * 1000); // 设置连接超时和
																		// Socket
																		// 超时
			HttpConnectionParams.setSoTimeout(p, 30 * 1000);
			HttpClient httpclient = new DefaultHttpClient(p);
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					httpResponse.getEntity().getContent()));
			String tempString = reader.readLine();
			while (tempString != null) {
				// A body line of exactly "0" is the server's no-message reply; it becomes the
				// object {"id":"0"} without reading further.
				if (tempString.equals("0")) {
					str_content = "0";
					Log.i("str_content", str_content);
					jsonobj = new JSONObject("{\"id\":\"0\"}");
					return jsonobj;
				}
				builder.append(tempString);
				tempString = reader.readLine();
			}
			Log.i("json_str", builder.toString());
			// Lines are joined without separators before parsing, so the JSON may span lines but
			// must not depend on line breaks inside strings.
			jsonobj = new JSONObject(builder.toString());
			if (jsonobj != null) {
				return jsonobj;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, whether network, read or parse, sets str_content to "-1" and returns
			// null.
			str_content = "-1";
			return jsonobj;
		}
		str_content = "-1";
		return jsonobj;
	}

	/*
	 * 请求数据（json），已有消息id时带上id参数，返回一条数据（json）
	 */
	public void requestJson() {

		// Sets str_messageId to the last id stored in id.txt, if that file exists.
		readTxt("/data/data/" + pag_name + "/id.txt");

		String url;
		// With uid 1904, type announce and stored id 57, the URL ends
		// "?uid=1904&type=announce&id=57"; with an empty id or "0", the id parameter is left out.
		if (str_messageId == null || str_messageId.equals("")) {
			url = str_url + "?uid=" + str_uid + "&type=" + str_type;
		} else {
			if (!str_messageId.equals("0")) {
				url = str_url + "?uid=" + str_uid + "&type=" + str_type + "&id="
						+ str_messageId;
			} else {
				url = str_url + "?uid=" + str_uid + "&type=" + str_type;
			}
		}
		Log.i("str_url", url);

		JSONObject jsonobj = GetJsonObject(url);

		if (str_content != null) {
			Log.i("str_content1", str_content);
		}

		try {
			if (jsonobj != null) {
				// For the {"id":"0"} reply there is no "type" key, so getInt throws. The catch
				// then skips logging and writing, leaving str_content at "0" so that move() stops
				// the service.
				str_messageId = jsonobj.getString("id");
				int_send = jsonobj.getInt("type");
				str_content = jsonobj.getString("message");

				// A message of "-1" clears the id, so the next request carries no id parameter.
				if (str_content.equals("-1")) {
					str_messageId = "";
				}
			} else {
				if (str_content.equals("0")) {
					str_messageId = "";
				}
			}
			Log.i("str_messageId", str_messageId);
			Log.i("str_content", str_content);

			// Only non-empty ids are appended to id.txt; cleared ids leave the file unchanged.
			if (str_messageId != null && !str_messageId.equals("")) {
				writeTxt("/data/data/" + pag_name + "/id.txt", str_messageId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// 写入txt
	public void writeTxt(String txt, String content) {
		File file = new File(txt);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		FileWriter fw = null;
		BufferedWriter bw = null;
		try {
			// Opens in append mode, so each id is added as "id|" after earlier ones and the file
			// grows with every new id.
			fw = new FileWriter(txt, true);
			bw = new BufferedWriter(fw);
			bw.write(content + "|");
			bw.flush();
			bw.close();
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				bw.close();
				fw.close();
			} catch (IOException e1) {

			}
		}
	}

	// 读取txt
	public void readTxt(String txt) {
		File file = new File(txt);
		if (file.exists()) {
			try {
				FileInputStream is = new FileInputStream(file);
				int lenght = (int) file.length();
				byte[] temp = new byte[lenght];
				is.read(temp, 0, lenght);
				String display = EncodingUtils.getString(temp, "utf-8");
				is.close();
				Log.v("version", display);
				// String.split drops trailing empty strings, so "12|34|" gives ["12","34"] and the
				// last element, "34", becomes str_messageId.
				String[] ss = display.split("\\|");
				if (display == null || display == "") {
					str_messageId = "";
				} else {
					if (ss[ss.length - 1] == null || ss[ss.length - 1] == "") {
						str_messageId = ss[ss.length - 2];
					} else {
						str_messageId = ss[ss.length - 1];
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 检查网络是否连接
	public static boolean isConnect(Context context) {
		try {
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) {
					// A network counts as connected only if the active network reports isConnected
					// and its state is CONNECTED; a missing service, no active network or any
					// exception returns false.
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return false;
	}
}
