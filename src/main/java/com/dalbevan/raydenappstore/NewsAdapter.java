/*
 * Runs a list of downloadable apps and, when a row's button is tapped, downloads that row's file
 * on a worker thread and then installs it or unzips it. Each row's button tag holds its link. A
 * link containing "?" first goes through a password dialog and then the no-cancel "Pro" download;
 * any other link goes straight to the cancellable download. Both worker threads report to their
 * own Handler: what 1 redraws the shared progress bar, and what 2 picks install or unzip from the
 * file extension. The static isClick flag blocks a second download until the current one ends, is
 * cancelled or fails.
 */
package com.dalbevan.raydenappstore;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dalbevan.raydenappstoretop.ImageLoader;
import com.dalbevan.raydenappstoretop.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NewsAdapter extends BaseAdapter {
	/**
	 * Caches a row's three views so that recycled rows skip findViewById.
	 */
	class ViewHolder {
		public TextView tv_button;
		public TextView tv_title;
		public ImageView iv_icon;
	}

	/**
	 * Filled by the constructor with each item's icon URL, in list order; it is static, so every
	 * new adapter replaces it.
	 */
	public static String[] URLS;
	private boolean mFirstIn;
	public static AlertDialog.Builder builder;
	private LayoutInflater mInflater;
	Context context;

	private List<NewsBean> mList;
	private ProgressBar mProgressBar;
	private Dialog mDownloadDialog;
	private TextView mTv;
	private ImageLoader imageLoader;
	/**
	 * Percentage written by the worker thread and read by whichever Handler receives what 1.
	 */
	private int mProgress;
	/**
	 * apkStr is set only just before what 2 is sent, so the Handlers read it only when a download
	 * has completed.
	 */
	private String mSavePath,apkStr;
	/**
	 * Runs on the looper of the thread that builds the adapter, so progress-bar and dialog calls
	 * from the worker are routed through it.
	 */
	private Handler mUpdateProgressHandler = new Handler(Looper.myLooper()) { // 被用来处理消息队列中的消息的进度
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				Log.d("mProgress", String.valueOf(mProgress));
				if (mProgress>1){
					mTv.setText("downloading.....");
				}
				mProgressBar.setProgress(mProgress);
				break;

			// Re-enables clicks, closes the dialog, then decides between install and unzip.
			case 2:
				isClick=true;
				mDownloadDialog.dismiss();
				Log.d("apkStr",apkStr);

				// For "name.zip?pw" the first split keeps "name.zip" and the dot split gives
				// [name, zip], so the last part "zip" selects unzip; "name.apk" gives "apk" and
				// installs.
				String[] tempName=apkStr.split("\\?")[0].split("\\.");  //刷xxx.zip.abc?12345
				String[] tempName1=tempName[tempName.length-1].split("\\?");//刷应用安装
				Log.d("unzip",tempName1[0]);
				if (tempName1[0].equals("apk")){
					installAPK(apkStr); // apk安装
				}else{
					unzipFile(apkStr);  //apk解压
				}

				break;
			default:
				break;
			}
		};
	};
	/**
	 * Same as the handler above, except that on what 2 it closes the dialog only before an
	 * install, because unzipFile closes it in its finally block.
	 */
	private Handler mUpdateProgressHandlerPro = new Handler(Looper.myLooper()) { // 被用来处理消息队列中的消息的进度（带有压缩密码文件的）
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 1:
					Log.d("mProgress", String.valueOf(mProgress));
					if (mProgress>1){
						mTv.setText("downloading and process, Please don't close app!");
					}
					mProgressBar.setProgress(mProgress);
					break;

				case 2:
					isClick=true;
					Log.d("apkStr",apkStr);
					String[] tempName=apkStr.split("\\?")[0].split("\\.");  //刷xxx.zip.abc?12345
					String[] tempName1=tempName[tempName.length-1].split("\\?");//刷应用安装
					Log.d("unzip",tempName1[0]);
					if (tempName1[0].equals("apk")){
						mDownloadDialog.dismiss();
						installAPK(apkStr); // apk安装
					}else{
						unzipFile(apkStr);  //apk解压
					}
					break;
				default:
					break;
			}
		};
	};
	/**
	 * Copies each item's icon URL into the static URLS array before any row is drawn.
	 */
	public NewsAdapter(Context context, List<NewsBean> list, ListView mListView) {
		this.context=context;
		mInflater = LayoutInflater.from(context);
		mList = list;
		imageLoader = new ImageLoader(mListView);
		URLS=new String[list.size()];
		for (int i=0; i<list.size();i++){
			URLS[i]=list.get(i).newsUrl;
		}
		mFirstIn = true;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled convertView already carries its ViewHolder as its tag; only a fresh inflate
		// builds one.
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.fragment_item, null);
			holder.tv_title = convertView.findViewById(R.id.name);
			holder.tv_button = convertView.findViewById(R.id.apkbtn);
			holder.iv_icon = convertView.findViewById(R.id.iconpath);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The download link travels on the button's tag, so the click listener reads the link for
		// this position even after the row is recycled.
		holder.tv_button.setTag(mList.get(position).newsBtn);

		holder.tv_title.setText(mList.get(position).newsTitle);
		holder.iv_icon.setTag(mList.get(position).newsUrl);
		imageLoader.showImageByAsyncTask(holder.iv_icon,
				mList.get(position).newsUrl);

		holder.tv_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("click", String.valueOf(v.getTag()));
				// A second tap while a dialog or download is active does nothing until isClick is
				// set back to true.
				if (isClick){  // 防止重复点击弹出多个进度框
					String apkLink=String.valueOf(v.getTag());

					// Routing rule: a "?" in the link means a password follows it, e.g.
					// "host/a/b/app.zip?secret".
					if (apkLink.contains("?")){
						inputDialogProDownload(apkLink);
					}else{
						showDownloadDialog(context,apkLink);   // 这个是进度下载提示框
					}
					// Runs right after the dialog is shown and before any dialog button can be
					// pressed, so Cancel, a wrong password or an empty entry can still set isClick
					// back to true.
					isClick=false;
				}
			}
		});

		return convertView;
	}
// 这部分是有密码动作——————————————————————————
	private volatile boolean mIsCancel = false;   // 控制下载进度的标志位
	/**
	 * Password check is done against the text after "?" in the link itself; a match starts
	 * showDownloadDialogPro with the full link, query included.
	 */
	private void inputDialogProDownload(final String apkLink) {  //需要密码的情况，弹出文本框供输入密码，通过后，才可以下载apk
		final EditText inputServer = new EditText(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Please enter your password, for download App").setIcon(
				android.R.drawable.ic_dialog_info).setView(inputServer)
				.setNegativeButton("Cancel", null);
		// Replaces the null negative listener set just above, so Cancel also clears the click
		// lock.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mIsCancel = true;
				isClick = true;
			}
		});

		builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String password=inputServer.getText().toString();
				// An empty entry shows a toast and reopens a fresh dialog with the same link,
				// while a wrong password only shows a toast.
				if(TextUtils.isEmpty(password)) {   // 密码不能为空
					Toast.makeText(context, "Can't enter empty! ",
							Toast.LENGTH_SHORT).show();
					inputDialogProDownload(apkLink);
					mIsCancel = true;
					isClick = true;
				}else{
					// For "host/a/b/app.zip?secret" index 1 is "secret"; a second "?" would add
					// more parts, and only index 1 is compared.
					String[] tempPasswd=apkLink.split("\\?"); //这个是设置的密码，www.xxx.apk?123456xxx
					if (password.equals(tempPasswd[1])){
						showDownloadDialogPro(apkLink);  // 通过密码验证，下载apk，这个是带有解压安装的（下载进度框）
						isClick=false;
					}else{
						mIsCancel = true;
						isClick = true;
						Toast.makeText(context, "password wrong",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		builder.show();
	}

//这部分是无需密码——————————————
	// 参数 下载选择， 第二个参数， 是下载链接
	public void showDownloadDialog(Context context,final String url) {
		// Replaces the shared builder, progress bar and text view, so the Handlers always update
		// the most recent dialog.
		builder = new AlertDialog.Builder(context);
		builder.setTitle("Download");
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_progress, null);
		mProgressBar = v.findViewById(R.id.id_progress);
		mTv = v.findViewById(R.id.id_tv);
		builder.setView(v); // 添加视图框
		// 取消更新
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 设置取消状态
				dialog.dismiss();
				mIsCancel = true;
				isClick = true;
			}
		});
		mDownloadDialog = builder.create();
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.show();
		// mIsCancel is cleared after the dialog is shown and before the worker starts, so a cancel
		// left over from an earlier download does not stop this one.
		mIsCancel = false;
		downloadApk(url);  // 这个是直接下载app
	}
	//这部分是有密码动作才进来——————————————————————————————
	protected void showDownloadDialogPro(final String url) {  //这个是直接下载app，同时，有解压功能的（压缩包保护密码，困需配套解压apk文件）
		// Unlike showDownloadDialog, this dialog has no Cancel button, so mIsCancel is only reset
		// to false here and the download runs to the end or to an error.
		builder = new AlertDialog.Builder(context);
		builder.setTitle("Download, Don't close app!");
		// 给下载对话框增加进度条
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.dialog_progress, null);
		mProgressBar = v.findViewById(R.id.id_progress);
		mTv = v.findViewById(R.id.id_tv);
		builder.setView(v); // 添加视图框

		mDownloadDialog = builder.create();
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.show();
		mIsCancel = false;
		downloadApkPro(url);  //直接下载app（带有压缩密码的）
	}

	/**
	 * Streams the link into a Downloads subfolder in 1024-byte chunks, checks mIsCancel before
	 * each chunk and sends what 1 after every read.
	 */
	public void downloadApk(final String url) {   //直接下载app（无密码的）
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("mUpdateProgressHandler", String.valueOf(Environment.getExternalStorageDirectory()));
				Log.d("mUpdateProgressHandler", Environment.MEDIA_MOUNTED);
				try {
					// 获得存储卡的路径
					mSavePath =Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS)
							+ "/DalbevanAPP";
					File dir = new File(mSavePath);
					// mkdir creates only the last folder level and its result is not checked; a
					// failure shows up later when the FileOutputStream is opened.
					if (!dir.exists()) {
						dir.mkdir();
					}
					// 下载APK
					Log.d("mUpdateProgressHandler1",url);
					// Links are stored without a scheme, so HTTPS is always used.
					String url1="https://"+url;
					URL url2 = new URL(url1);
					// 连接服务上地址
					HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(15 * 1000);
					conn.connect();
					InputStream is = conn.getInputStream();
					int length = conn.getContentLength(); // 获得长度
					// For "host/a/b/app.apk" the split is [host, a, b, app.apk], so index 3 is the
					// saved file name; a link with fewer than three slashes throws and lands in
					// the catch below.
					String[] apkstr=url.split("/");  //apk路径

					Log.d("apkname1",apkstr[3]);      // apk 文件名
					File apkFile = new File(mSavePath,apkstr[3]);
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];
					// 每次读取到的数据长度
					int numread = 0;
					// 读取到的数据

					while (!mIsCancel) {
						Log.d("mUpdateProgressHandler","in3");
						numread=is.read(buf);
						count += numread;
						// 当前进度
						mProgress = (int) (((float) count / length) * 100);
						// 更新进度
						mUpdateProgressHandler.sendEmptyMessage(1);
						// A negative count from read marks end of stream: apkStr is set, then what
						// 2 is sent, and the loop ends without writing.
						if (numread < 0) {
							apkStr=apkstr[3];
							Log.d("apkname",apkStr);
							// 下载完成
							mUpdateProgressHandler.sendEmptyMessage(2);
							break;
						}

						fos.write(buf, 0, numread);
					}
					// A cancel also leaves the loop here, so streams are closed, no what 2 is sent
					// and the partial file stays on disk.
					fos.close();
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("errpr", String.valueOf(e));
					// Posted to the Handler so that the dialog is dismissed on its looper thread
					// rather than on this worker thread.
					mUpdateProgressHandler.post(new Runnable() {
						public void run() {
							mDownloadDialog.dismiss();
							isClick = true;
						}
					});
				}

			}
		}).start();
	}

	/**
	 * Same download as downloadApk but reports to mUpdateProgressHandlerPro and receives the link
	 * with its "?password" part.
	 */
	public void downloadApkPro(final String url) {  //直接下载app（带有压缩密码的）
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("mUpdateProgressHandler", String.valueOf(Environment.getExternalStorageDirectory()));
				Log.d("mUpdateProgressHandler", Environment.MEDIA_MOUNTED);
				try {
					// 获得存储卡的路径
					mSavePath =Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_DOWNLOADS)
							+ "/DalbevanAPP";
					File dir = new File(mSavePath);
					if (!dir.exists()) {
						dir.mkdir();
					}
					// 下载APK
					String url1="https://"+url;
					URL url2 = new URL(url1);
					// 连接服务上地址
					HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
					conn.setRequestMethod("GET");
					conn.setConnectTimeout(15 * 1000);
					conn.connect();
					InputStream is = conn.getInputStream();
					int length = conn.getContentLength(); // 获得长度
					// The last segment keeps the query, e.g. "app.zip?secret", so the file is
					// saved under that name and the Handler strips "?" before reading the
					// extension.
					String[] apkstr=url.split("/");

					Log.d("apkname1",apkstr[3]);
					File apkFile = new File(mSavePath,apkstr[3]);
					FileOutputStream fos = new FileOutputStream(apkFile);
					int count = 0;
					byte[] buf = new byte[1024];
					// 每次读取到的数据长度
					int numread = 0;
					// 读取到的数据

					while (!mIsCancel) {
						Log.d("mUpdateProgressHandlerPro","in3");
						numread=is.read(buf);
						count += numread;
						// 当前进度
						mProgress = (int) (((float) count / length) * 100);
						// 更新进度
						mUpdateProgressHandlerPro.sendEmptyMessage(1);
						if (numread < 0) {
							apkStr=apkstr[3];
							Log.d("apkname",apkStr);
							// 下载完成
							mUpdateProgressHandlerPro.sendEmptyMessage(2);
							break;
						}

						fos.write(buf, 0, numread);
					}
					fos.close();
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("errpr", String.valueOf(e));
					mUpdateProgressHandlerPro.post(new Runnable() {
						public void run() {
							mDownloadDialog.dismiss();
							isClick = true;
						}
					});
				}

			}
		}).start();
	}

	/**
	 * Static, so one pending download blocks clicks in every instance of this adapter.
	 */
	public static boolean isClick = true;
	// 安装apk
	protected void installAPK(String apkName) {

		// Rebuilds the same path that the download wrote to, Downloads plus the app subfolder plus
		// the saved name.
		String directory = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
				.getPath();  //获取apk存储地址

		File apkFile = new File(directory + "/DalbevanAPP/"+apkName);  //查找apk完整路径
		Log.d("apkfile", String.valueOf(apkFile));
		Intent intent = new Intent(Intent.ACTION_VIEW);

		// Required because the context may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判读版本是否在7.0以上
			//参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致   参数3  共享的文件
			Uri apkuri = FileProvider.getUriForFile(context, "com.app.dalbevan.fileProvider", apkFile);
			//添加这一句表示对目标应用临时授权该Uri所代表的文件
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setDataAndType(apkuri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		}
		context.startActivity(intent);
	}
	//解压文件
	protected void unzipFile(String fileName) {

		// Entries are extracted under the root of external storage, not into the Downloads folder
		// that holds the zip.
		String outPathString = Environment.getExternalStorageDirectory().getAbsolutePath();
		String directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
		File zipFile = new File(directory + "/DalbevanAPP/"+fileName);  //查找zip地址与文件名
		try {
			ZipInputStream inZip = new ZipInputStream(new FileInputStream(
					zipFile));   // 解压
			ZipEntry zipEntry;
			String szName = "";
			while ((zipEntry = inZip.getNextEntry()) != null) {
				szName = zipEntry.getName();
				// 跳过会解压到目标目录之外的条目
				if (!new File(outPathString, szName).getCanonicalPath()
						.startsWith(new File(outPathString).getCanonicalPath() + File.separator)) {
					// Example: an entry named "../x" resolves outside the root and is skipped.
					continue;
				}
				// Directory entry names end in "/", so "lib/" becomes the folder "lib" before
				// mkdirs.
				if (zipEntry.isDirectory()) {
					// get the folder name
					szName = szName.substring(0, szName.length() - 1);
					File folder = new File(outPathString + File.separator
							+ szName);
					Log.d("TAG", String.valueOf(folder));
					folder.mkdirs();
				} else {
					Log.d("TAG", outPathString + File.separator
							+ szName);
					File file = new File(outPathString + File.separator
							+ szName);
					// Parent folders are created first because entries can arrive before their
					// directory entry, or with none at all.
					if (!file.exists()) { //Create the file
						Log.d("TAG", "Create the file:" + outPathString + File.separator
								+ szName);
						file.getParentFile().mkdirs();
						file.createNewFile();
					}
					// 获取文件的输出流
					FileOutputStream out = new FileOutputStream(file);
					int len;
					byte[] buffer = new byte[1024];
					// 读取（字节）字节到缓冲区
					while ((len = inZip.read(buffer)) != -1) {
						// 从缓冲区（0）位置写入（字节）字节
						out.write(buffer, 0, len);
						out.flush();
					}
					out.close();
				}
			}
			inZip.close();
			Toast.makeText(context, "successful", Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			ex.printStackTrace();
			// The finally block still dismisses the dialog before this return, but the zip is not
			// deleted and no success toast is shown.
			return;
		} finally {
			mDownloadDialog.dismiss();
		}

		// Reached only after a full extraction, so only a successfully unpacked zip is removed.
		if (zipFile.exists()) {
			zipFile.delete();
		}
	}

}
