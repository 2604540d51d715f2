/*
 * Backs a list of downloadable app entries and runs the download that follows a click on an entry.
 * Each row shows a title and an icon and has a button that carries the download link in its tag. A
 * click opens either a plain progress dialog or, for links with a '?', a password prompt first.
 * Both paths stream the file on a new thread and post progress (what=1) and completion (what=2) to
 * one of two handlers. On completion an .apk goes to the package installer, and any other file is
 * unzipped on an 8-thread pool into the OTA package directory. The UI and the download thread
 * share mProgressBar, mTv, mDownloadDialog, mSavePath, mProgress and apkStr, and the static
 * isClick flag lets only one flow start at a time.
 */
package com.dalbevan.raydenappstoretop;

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
import android.view.KeyEvent;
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

import com.dalbevan.raydenappstoretop.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class NewsAdapter extends BaseAdapter {
    private List<String> fileList;
    /**
     * Replaced each time a download dialog is built; being static, the last one built is shared by
     * every adapter instance.
     */
    public static AlertDialog.Builder builder;
    private ProgressBar mProgressBar;
    private TextView mTv;
    private Dialog mDownloadDialog;
    /**
     * File name of the finished download, set by the download thread just before it sends what=2
     * and read by the handlers on that message.
     */
    private String apkStr;
    /**
     * Directory chosen by the most recent download; unzipFile reads it to find the archive, so it
     * must be set before unzip runs.
     */
    private String mSavePath;
    /**
     * Percentage written by the download thread and read by the handlers on each what=1 message.
     */
    private int mProgress;
    private ImageLoader imageLoader;
    private boolean mFirstIn;
    private ExecutorService executorService;
    /**
     * Static gate shared by all instances: a click starts a flow only while true; cancel, failure
     * and completion set it back to true.
     */
    public static boolean isClick = true;
    Context context;
    private List<NewsBean> mList;
    private LayoutInflater mInflater;

    /**
     * Handler for the plain download path, bound to the looper of the thread that builds the
     * adapter, so the adapter must be created on the UI thread for these view updates to be legal.
     */
    private Handler mUpdateProgressHandler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.d("mProgress", String.valueOf(mProgress));
                    // The status text changes only once progress passes 1 percent, so the layout's
                    // initial text shows at the start.
                    if (mProgress > 1) {
                        mTv.setText("downloading.....");
                    }
                    mProgressBar.setProgress(mProgress);
                    break;

                case 2:
                    isClick = true;
                    mDownloadDialog.dismiss();
                    Log.d("apkStr", apkStr);
                    // Extension check: "app.apk" splits to ["app","apk"], and the last part, cut
                    // at '?', gives "apk"; "pkg.tar.gz" gives "gz" and so is unzipped.
                    String[] nameParts = apkStr.split("\\.");
                    String[] extensionParts = nameParts[nameParts.length - 1].split("\\?");
                    Log.d("unzip", extensionParts[0]);
                    if (extensionParts[0].equals("apk")) {
                        installAPK(apkStr);
                    } else {
                        final String zipName = apkStr;
                        // Unzipping does file I/O, so it runs on the pool; in this path the dialog
                        // is already dismissed before extraction starts.
                        executorService.execute(new Runnable() {
                            public void run() {
                                unzipFile(zipName);
                            }
                        });
                    }
                    break;
            }
        }
    };

    /**
     * Handler for the password path; unlike the plain handler, it keeps the dialog open until
     * unzipping ends.
     */
    private Handler mUpdateProgressHandlerPro = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Log.d("mProgress", String.valueOf(mProgress));
                    if (mProgress > 1) {
                        mTv.setText("downloading and process, Please don't close app!");
                    }
                    mProgressBar.setProgress(mProgress);
                    break;

                case 2:

                    isClick = true;
                    Log.d("apkStr", apkStr);
                    String[] nameParts = apkStr.split("\\.");
                    String[] extensionParts = nameParts[nameParts.length - 1].split("\\?");
                    Log.d("unzip", extensionParts[0]);
                    if (extensionParts[0].equals("apk")) {
                        mDownloadDialog.dismiss();
                        installAPK(apkStr);
                    } else {
                        // This scan runs before the unzip task below starts, so it sees the files
                        // already sitting in the OTA directory, which is where non-apk downloads
                        // of this path are saved.
                        if(checkIsOtaUpdate()){
                            otaUpdate();
                            Log.d("ota update", "successfuly");
                        }

                        final String zipName = apkStr;
                        executorService.execute(new Runnable() {
                            public void run() {
                                final boolean unzipped = unzipFile(zipName);
                                // Posting back moves the dismiss and Toast onto the handler's
                                // thread; a failed unzip only dismisses the dialog, with no
                                // message.
                                mUpdateProgressHandlerPro.post(new Runnable() {
                                    public void run() {
                                        mDownloadDialog.dismiss();
                                        if (unzipped) {
                                            Toast.makeText(context, "successful", Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            }
                        });
                    }
                    break;
            }
        }
    };
    /**
     * Volatile because dialog callbacks on the UI thread write it while the download loop on
     * another thread reads it.
     */
    private volatile boolean mIsCancel = false;
    /**
     * Static table of each item's newsUrl, in list order.
     */
    public static String[] URLS;

    public NewsAdapter(Context context, List<NewsBean> mList, ListView listview) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.mList = mList;
        imageLoader = new ImageLoader(listview);
        // Filled once from the list's size at construction; items added to mList later get no
        // entry here.
        URLS = new String[mList.size()];
        for (int i = 0; i < mList.size(); i++) {
            URLS[i] = mList.get(i).newsUrl;
        }
        Log.d("news", "iii");
        mFirstIn = true;
        // Fixed pool of 8 threads; the handlers submit unzip work to it.
        executorService = Executors.newFixedThreadPool(8);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item's position doubles as its id.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Reuses the holder stored in a recycled row's tag, so findViewById runs only when a row
        // is first inflated.
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.fragment_item, null);
            holder.tv_title = view.findViewById(R.id.name);
            holder.tv_button = view.findViewById(R.id.apkbtn);
            holder.iv_icon = view.findViewById(R.id.iconpath);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // The button's tag carries the download link, which the click listener reads back instead
        // of capturing the position.
        holder.tv_button.setTag(mList.get(i).newsBtn);
        holder.tv_title.setText(mList.get(i).newsTitle);
        holder.iv_icon.setTag(mList.get(i).newsUrl);
        imageLoader.showImageByAsyncTask(holder.iv_icon, mList.get(i).newsUrl);

        // A new listener is set on every bind, replacing the one left on a recycled row.
        holder.tv_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // log the link without the password part after '?'
                Log.d("click", String.valueOf(v.getTag()).split("\\?")[0]);
                // Taps are ignored while another download or password flow is active.
                if (isClick) {
                    String apkLink = String.valueOf(v.getTag());

                    // links carrying a '?' are password protected
                    if (apkLink.contains("?")) {
                        inputDialogProDownload(apkLink);
                    } else {
                        showDownloadDialog(context, apkLink);
                    }

                    // Stays false until cancel, failure or completion resets it.
                    isClick = false;
                }
            }

        });
        return view;
    }

    /**
     * Asks for the password that the link carries after its '?'. An empty entry reopens the
     * prompt, a wrong one shows a message and resets the flags, and a match starts the
     * password-path download.
     */
    private void inputDialogProDownload(String apkLink){
        final EditText passwordInput = new EditText(context);
        AlertDialog.Builder passwordDialogBuilder = new AlertDialog.Builder(context);
        passwordDialogBuilder.setTitle("Please enter your password, for download App").setIcon(android.R.drawable.ic_dialog_info).setView(passwordInput).setNegativeButton("Cancel",null);
        // This second call replaces the null Cancel listener set in the chain above, so Cancel
        // also resets the flags.
        passwordDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mIsCancel = true;
                isClick = true;
            }
        });
        passwordDialogBuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String password = passwordInput.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    Toast.makeText(context, "Can't enter empty! ", Toast.LENGTH_SHORT).show();
                    // Shows a fresh prompt, because the button press closes the current one.
                    inputDialogProDownload(apkLink);
                    mIsCancel = true;
                    isClick = true;
                } else {
                    // the expected password is the part of the link after '?'
                    String[] tempPasswd = apkLink.split("\\?");
                    // For "host/a/b/pkg.zip?abc", tempPasswd[1] is "abc", so only the exact text
                    // "abc" matches; with more '?' signs, only the part between the first two
                    // counts.
                    if(password.equals(tempPasswd[1])){
                        showDownloadDialogPro(apkLink);
                        isClick = false;
                    }else{
                        mIsCancel = true;
                        isClick = true;
                        Toast.makeText(context, "password wrong", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });
        passwordDialogBuilder.show();
    }

    class ViewHolder {
        public TextView tv_title;
        public TextView tv_button;
        public ImageView iv_icon;
    }

    /**
     * Builds a cancelable dialog from the progress layout and points mProgressBar and mTv at its
     * views, which the handler then updates. mIsCancel is cleared before downloadApk starts, so an
     * earlier cancel does not stop this download.
     */
    public void showDownloadDialog(Context context, String url) {

        builder = new AlertDialog.Builder(context);
        builder.setTitle("Download");
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_progress, null);
        mProgressBar = v.findViewById(R.id.id_progress);
        mTv = v.findViewById(R.id.id_tv);

        builder.setView(v);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mIsCancel = true;
                isClick = true;
            }
        });

        mDownloadDialog = builder.create();
        mDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog.show();
        mIsCancel = false;
        downloadApk(url);
    }

    /**
     * The password-path dialog has no Cancel button. Only the BACK key stops it, and touches
     * outside are ignored, so a download in progress is not dropped by accident.
     */
    protected void showDownloadDialogPro(String url) {

        builder = new AlertDialog.Builder(context);
        builder.setTitle("Download, Don't close app!");
        final LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.dialog_progress, null);
        mProgressBar = v.findViewById(R.id.id_progress);
        mTv = v.findViewById(R.id.id_tv);

        builder.setView(v);

        mDownloadDialog = builder.create();
        mDownloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only key-down is handled, so one press cancels once; the key-up falls
                    // through and returns false.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        isClick = true;
                        mIsCancel = true;
                        dialog.dismiss();
                        return true;
                    }
                }
                return false;
            }

        });
        mDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog.show();
        mIsCancel = false;
        downloadApkPro(url);
    }

    public void downloadApk(String url) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("mUpdateProgressHandler", String.valueOf(Environment.getExternalStorageDirectory()));
                Log.d("mUpdateProgressHandler", Environment.MEDIA_MOUNTED);

                try {
                    String mSavePathDL = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                    File dirDL = new File(mSavePathDL);
                    // Downloads is made first because mkdir creates only the last level of a path.
                    if (!dirDL.exists()) {
                        dirDL.mkdir();
                    }

                    mSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DalbevanAPP";
                    File dir = new File(mSavePath);
                    if (!dir.exists()) {
                        dir.mkdir();
                    }
                    Log.d("mUpdateProgressHandler1", url);
                    String httpsUrl = "https://" + url;
                    URL infoUrl = new URL(httpsUrl);
                    URLConnection conn = infoUrl.openConnection();

                    HttpURLConnection httpUrlConn = (HttpURLConnection) conn;
                    httpUrlConn.setRequestMethod("GET");

                    httpUrlConn.setConnectTimeout(15 * 1000);
                    httpUrlConn.connect();
                    InputStream is = new BufferedInputStream(httpUrlConn.getInputStream());
                    int length = httpUrlConn.getContentLength();

                    String[] urlParts = url.split("/");

                    File apkFile = new File(mSavePath, urlParts[3]);
                    FileOutputStream fos = new FileOutputStream(apkFile);

                    int count = 0;
                    byte buf[] = new byte[1024];

                    do {

                        // Cancel is checked before each read; breaking here sends no what=2, so
                        // nothing is installed or unzipped.
                        if (mIsCancel) {
                            break;
                        }
                        int numread = is.read(buf);
                        Log.d("numread", String.valueOf(numread));
                        count += numread;

                        // For example, with 51200 of 102400 bytes read, 0.5 × 100 gives 50.
                        mProgress = (int) (((float) count / length) * 100);
                        mUpdateProgressHandler.sendEmptyMessage(1);
                        // read returns -1 at the end of the stream; apkStr is set before the
                        // message so the handler sees the name.
                        if (numread < 0) {
                            apkStr = urlParts[3];
                            mUpdateProgressHandler.sendEmptyMessage(2);
                            break;
                        }
                        fos.write(buf, 0, numread);
                    } while (true);

                    fos.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("errpr", String.valueOf(e));
                    // close the dialog and free the buttons, as Cancel does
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
     * Strips the query from the name: "host/x/y/pkg.zip?abc" becomes "pkg.zip", of type "zip". An
     * .apk goes to the Downloads subfolder, and anything else goes to the OTA package directory,
     * which unzipFile and checkIsOtaUpdate read.
     */
    public void downloadApkPro(String url) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("mUpdateProgressHandler", String.valueOf(Environment.getExternalStorageDirectory()));
                Log.d("mUpdateProgressHandler", Environment.MEDIA_MOUNTED);

                try {
                    String fileName = url.split("/")[3].split("\\?")[0];
                    String fileType = fileName.substring(fileName.lastIndexOf('.') + 1);
                    if (fileType.equals("apk")) {
                        mSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DalbevanAPP";
                        File dir = new File(mSavePath);
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                    } else {
                        mSavePath = "/sdcard/otapackage";
                        File dir = new File(mSavePath);
                        if (!dir.exists()) {
                            dir.mkdir();
                        }
                    }

                    String httpsUrl = "https://" + url;
                    URL infoUrl = new URL(httpsUrl);
                    URLConnection conn = infoUrl.openConnection();

                    HttpURLConnection httpUrlConn = (HttpURLConnection) conn;
                    httpUrlConn.setRequestMethod("GET");

                    // Links containing "tar.gz" also send a gzip Accept-Encoding header.
                    if (url.contains("tar.gz")) {
                        conn.setRequestProperty("Accept-Encoding", "gzip");
                    }

                    httpUrlConn.setConnectTimeout(15 * 1000);
                    httpUrlConn.connect();
                    InputStream is = new BufferedInputStream(httpUrlConn.getInputStream());
                    int length = httpUrlConn.getContentLength();

                    String[] urlParts = url.split("/");
                    String[] fileNameParts = urlParts[3].split("\\?");

                    Log.d("apkname1", fileNameParts[0]);

                    File apkFile = new File(mSavePath, fileNameParts[0]);
                    Log.d("apkname", String.valueOf(apkFile));
                    FileOutputStream fos = new FileOutputStream(apkFile);

                    // Writes go through a buffer, which is flushed at 80 KiB marks and on
                    // completion.
                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    int count = 0;
                    byte buf[] = new byte[1024];

                    do {

                        if (mIsCancel) {
                            break;
                        }
                        int numread = is.read(buf);
                        Log.d("numread", String.valueOf(numread));
                        Log.d("length", String.valueOf(length));
                        count += numread;

                        mProgress = (int) (((float) count / length) * 100);
                        mUpdateProgressHandlerPro.sendEmptyMessage(1);
                        if (numread < 0) {
                            apkStr = fileNameParts[0];
                            Log.d("apknamedone", apkStr);
                            // Pushes buffered bytes into the file before the handler is told to
                            // install or unzip it; the streams are closed only after that message
                            // is sent.
                            bos.flush();
                            mUpdateProgressHandlerPro.sendEmptyMessage(2);
                            break;
                        }
                        bos.write(buf, 0, numread);
                        // A flush happens only when the running total is an exact multiple of
                        // 81920, for example after 80 full 1024-byte reads; short reads can skip a
                        // mark, and close flushes the rest.
                        if (count % (80 * 1024) == 0) {
                            bos.flush();
                        }
                    } while (true);

                    bos.close();
                    fos.close();
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d("errpr", String.valueOf(e));

                    // A handler on the main looper so the Toast and the dismiss run on the UI
                    // thread; the Toast shows the exception's text.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, String.valueOf(e), Toast.LENGTH_SHORT).show();
                            mDownloadDialog.dismiss();
                            isClick = true;
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * Always looks for the file in the Downloads subfolder. From API 24 the installer needs a
     * content URI from the FileProvider with a read grant; earlier versions take a plain file URI.
     * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the installer.
     */
    protected void installAPK(String apkName) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        File apkFile = new File(path + "/DalbevanAPP/" + apkName);
        Log.d("apkfile", String.valueOf(apkFile));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkuri = FileProvider.getUriForFile(context, "com.app.dalbevan.fileProvider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkuri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }

        context.startActivity(intent);
    }


    /**
     * Hands a file from the Downloads subfolder and a target under /storage/udisk1 to
     * FileUtil.moveFileToUsb; an IOException is only printed, and the dialog is dismissed either
     * way.
     */
    protected void zipFileMove(String oldFileName, String fileName) {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/DalbevanAPP";
        try {
            File sourcePath = new File(path, oldFileName);
            File destinationPath = new File("/storage/udisk1/", fileName);
            Toast.makeText(context, String.valueOf(sourcePath), Toast.LENGTH_LONG).show();
            FileUtil.moveFileToUsb(sourcePath, destinationPath);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mDownloadDialog.dismiss();
        }
    }

    /**
     * Extracts the archive at mSavePath into the OTA package directory. It returns false on any
     * exception and leaves the archive in place; it deletes the archive and returns true only
     * after every entry has been processed.
     */
    protected boolean unzipFile(String fileName) {
        String outPathString = "/sdcard/otapackage";
        File zipFile = new File(mSavePath, fileName);
        try {
            ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry zipEntry;
            String szName = "";

            while ((zipEntry = inZip.getNextEntry()) != null) {
                szName = zipEntry.getName();

                if (zipEntry.isDirectory()) {
                    // drop the trailing separator of the directory entry
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = new File(outPathString + File.separator + szName);
                    // Entries that resolve outside the target directory, for example "../x", are
                    // logged and skipped.
                    if (!isInsideDirectory(new File(outPathString), folder)) {
                        Log.d("TAG", "Skip entry outside target: " + zipEntry.getName());
                        continue;
                    }
                    Log.d("TAG", String.valueOf(folder));
                    folder.mkdirs();
                } else {
                    Log.d("TAG", outPathString + File.separator + szName);
                    File file = new File(outPathString + File.separator + szName);
                    if (!isInsideDirectory(new File(outPathString), file)) {
                        Log.d("TAG", "Skip entry outside target: " + zipEntry.getName());
                        continue;
                    }
                    if (!file.exists()) {
                        Log.d("TAG", "Create the file:" + outPathString + File.separator + szName);
                        // A file entry can come before its directory entry, so its parent folders
                        // are created here.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    int len;
                    byte[] buffer = new byte[1024];
                    // Here read returns -1 at the end of the current entry, not the whole archive,
                    // so the outer loop moves on to the next entry.
                    while ((len = inZip.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                        out.flush();
                    }
                    out.close();
                }
            }
            inZip.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        if (zipFile.exists()) {
            zipFile.delete();
        }
        return true;
    }


    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. Adding the separator
     * stops a sibling such as "/sdcard/otapackage2" from counting as inside "/sdcard/otapackage";
     * the base itself also counts as inside.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Broadcasts the action string with a "path" extra naming the OTA package directory, to
     * whatever receiver is registered for that action.
     */
    private void otaUpdate() {
        Intent upgradeintent = new Intent("xy.android.autorecovery.start");
        String otaPath = "/sdcard/otapackage";
        Log.d("apkota", otaPath);
        upgradeintent.putExtra("path", otaPath);
        context.sendBroadcast(upgradeintent);
    }


    // an OTA update needs both a .zip and a .tar.gz file in the package directory
    private boolean checkIsOtaUpdate() {

        // Bit flags: 1 for a .zip and 2 for a .tar.gz; "a.zip" plus "b.tar.gz" gives 1|2 = 3,
        // while two zips stay at 1.
        int foundKinds = 0;
        // Rebuilt on each call and holds regular files only; subdirectories are skipped.
        fileList = new ArrayList<>();
        String directoryPath = "/sdcard/otapackage";
        File directory = new File(directoryPath);
        if (directory.exists() && directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        String fileName = file.getName();
                        fileList.add(fileName);
                        Log.d("ota file name", "File Name: " + fileName);
                    }
                }
            }

            for (String fileName : fileList) {
                if(fileName.endsWith(".zip")){
                   foundKinds |= 1;
               }
                if(fileName.endsWith(".tar.gz")){
                    foundKinds |= 2;
                }
            }

            if (foundKinds == 3) {
                return true;
            } else {
                return false;
            }

        }else{
            return false;
        }
    }
}
