/*
 * Downloads a file from a URL on a background thread while a modal progress dialog is shown, then
 * opens the Android package installer when the file name ends in apk. The worker thread writes
 * mProgress and apkStr, then sends message 1 after each read and message 2 at end of stream. The
 * handler reads those fields on the constructing thread's looper to update the views.
 * showVersionDownloadDialog must run first, because the handler and the failure path use the
 * dialog, bar and text view it creates.
 */
package com.dalbevan.raydenappstoretop.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.dalbevan.raydenappstoretop.NewsAdapter;
import com.dalbevan.raydenappstoretop.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateVersion {
    /**
     * Static and replaced on every showVersionDownloadDialog call, so it always holds the builder
     * of the latest dialog.
     */
    public static AlertDialog.Builder builder;
    private String apkStr;
    private ProgressBar mProgressBar;
    private Dialog mDownloadDialog;
    private int mProgress;
    private String mSavePath;
    private TextView mTv;
    /**
     * Bound to the looper of the thread that constructs this object, so the progress bar and
     * dialog are only touched there. That thread should be the main thread.
     */
    private Handler mUpdateProgressHandler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.d("mProgress", String.valueOf(mProgress));
                    // The status text changes only once progress passes 1 percent, so the initial
                    // layout text stays until some data has arrived.
                    if (mProgress > 1) {
                        mTv.setText("downloading.....");
                    }
                    mProgressBar.setProgress(mProgress);
                    break;
                case 2:
                    NewsAdapter.isClick = true;
                    mDownloadDialog.dismiss();
                    Log.d("apkStr", apkStr);
                    // The extension is the last dot-separated part with any query removed. For
                    // "app.apk?v=2" the parts are "app" and "apk?v=2", so extensionParts[0] is
                    // "apk" and installation starts. Any other extension only closes the dialog.
                    String[] nameParts = apkStr.split("\\.");
                    String[] extensionParts = nameParts[nameParts.length - 1].split("\\?");
                    Log.d("unzip", extensionParts[0]);
                    if (extensionParts[0].equals("apk")) {
                        installAPK(apkStr);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private boolean mIsCancel = false;
    Context context;


    public UpdateVersion(Context context) {
        this.context = context;
    }

    /**
     * Builds and shows a non-dismissable dialog before starting the download, because the worker
     * thread's messages need mProgressBar, mTv and mDownloadDialog set. It also clears any earlier
     * cancel flag.
     */
    public void showVersionDownloadDialog(Context mcontext,String apkurl) {
        builder = new AlertDialog.Builder(mcontext);
        builder.setTitle("app update, please wait a moment.");
        LayoutInflater inflater = LayoutInflater.from(mcontext);
        View v = inflater.inflate(R.layout.dialog_progress, null);
        mProgressBar = v.findViewById(R.id.id_progress);
        mTv = v.findViewById(R.id.id_tv);
        builder.setView(v);
        mDownloadDialog = builder.create();
        mDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog.show();
        mIsCancel = false;
        downloadApk(apkurl);
    }

    public void downloadApk(final String apkurl) {
        new Thread(new Runnable() {
            public void run() {
                Log.d("mUpdateProgressHandler", String.valueOf(Environment.getExternalStorageDirectory()));
                Log.d("mUpdateProgressHandler", "mounted");
                try {
                    // The target is a subfolder of the public Downloads directory, and installAPK
                    // rebuilds the same path to find the file. mkdir creates only that last folder
                    // level.
                    mSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)+
                            "/DalbevanAPP";
                    File dir = new File(mSavePath);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    Log.d("mUpdateProgressHandler1", apkurl);
                    URL url = new URL(apkurl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(1000 * 15);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    int length = conn.getContentLength();

                    // the file name is taken from the sixth segment of the URL
                    String urlParts[] = apkurl.split("/");
                    Log.d("apkname1", urlParts[5]);
                    File apkFile = new File(mSavePath, urlParts[5]);
                    FileOutputStream fos = new FileOutputStream(apkFile);
                    int count = 0;
                    byte buf[] = new byte[1024];
                    while (true) {
                        if (!mIsCancel) {
                            Log.d("mUpdateProgressHandler", "in3");
                            int numread = is.read(buf);
                            count += numread;
                            // Percentage of the reported content length. For example, 51200 of
                            // 102400 bytes gives 50.
                            mProgress = (int) (((float) count) / length * 100.0f);
                            mUpdateProgressHandler.sendEmptyMessage(1);
                            // read returns -1 at end of stream. A progress message has already
                            // been sent for that read, and the write below is skipped, so only
                            // real data reaches the file.
                            if (numread < 0) {
                                apkStr = urlParts[5];
                                Log.d("apkname", apkStr);
                                mUpdateProgressHandler.sendEmptyMessage(2);
                                break;
                            }
                            fos.write(buf, 0, numread);
                        } else {
                            break;
                        }
                    }
                    fos.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("errpr", String.valueOf(e));
                    // Posted through the handler so that the dialog is dismissed on the looper
                    // thread rather than the worker thread. This happens for any exception,
                    // including connection timeouts after 15 seconds.
                    mUpdateProgressHandler.post(new Runnable() {
                        public void run() {
                            NewsAdapter.isClick = true;
                            mDownloadDialog.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    protected void installAPK(String apkName) {
        String applicationPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        File apkFile = new File(applicationPath + "/DalbevanAPP/" + apkName);
        Log.d("apkfile", String.valueOf(apkFile));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This authority string has to match a FileProvider declared by the app that can serve
            // this Downloads subfolder, or getUriForFile throws.
            Uri apkuri = FileProvider.getUriForFile(context, "com.app.dalbevan.fileProvider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkuri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }
}
