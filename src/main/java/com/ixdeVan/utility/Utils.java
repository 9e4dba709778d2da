/*
 * Static helpers used across the app: reading and removing an AccountManager account, building
 * per-file cache paths, resolving extensions and MIME types, finding other apps that accept a
 * share, deleting and sizing file trees, URL encoding, and building common dialogs.
 * getFilesDirectoryPath supplies a base ending in a slash. getFileDownloadPath appends a fixed
 * folder, the cloud id and a hex digest of the file's full path. deleteCacheFile and hasCacheFile
 * check an entry's download file and, for deleteCacheFile, the file under that cache path.
 * getFileExtension feeds getFileMimeType, which sets the type of the share intent, and
 * deleteFileSafe and deleteFolder call each other to remove a whole tree.
 */
package com.ixdeVan.utility;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;

import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.debug.L;
import com.galdador.cloudbaselib.ui.QuestionDialog;
import com.galdador.cloudbaselib.utility.Sys;
import com.ixdeVan.R;
import com.ixdeVan.common.FragItemObj;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {
    private static final String TAG = "Utils";

    public static String getAccountName(Context context) {
        // Returns the name of the last account of that type, or an empty string when there is
        // none; every name found is logged at error level.
        String nameStr = "";
        final Account[] accounts = AccountManager.get(context).getAccountsByType("com.galdador.accounts.ACERCLOUD");
        for (final Account account : accounts) {
            Log.e(TAG, account.name);
            nameStr = account.name;
        }
        return nameStr;
    }

    /*================================================================================
    * Folder
    ================================================================================*/
    public static String getFilesDirectoryPath(Context c) {
        // External app storage is preferred, and the internal files directory is used when it is
        // null. A slash is added when missing so callers can append names directly; a base ending
        // in files becomes files/.
        File f = c.getExternalFilesDir(null);
        if (f == null)
            f = c.getFilesDir();

        String path = f.getAbsolutePath();
        if(path != null) {
            if(!path.endsWith("/"))
                path = path + "/";
        }else{
            path = "";
        }

        return path;
    }

    /**
     * Digests the input's bytes in the platform default charset. Each byte goes through
     * toHexString with no zero padding, so 0x0a is written as a and the string can be shorter than
     * 32 characters. Cache paths depend on this exact form. If the algorithm is missing, an empty
     * string is returned.
     */
    private static String createmd5String(String input) {
        String md5 = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] messageDigest = md.digest();

            StringBuffer s = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                s.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
            md5 = s.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            Log.e(TAG, "createmd5String()::NoSuchAlgorithmException = " + e.toString());
        }
        return md5;
    }

    public static String getFileDownloadPath(Context context, FragItemObj.DocsFileStruct dfs) {
        // Builds base + DOCSave/ + cloud id + / + the digest of dfs.fullPath, so equal full paths
        // share one folder. Returns null when context or dfs is null or when Sys gives no cloud
        // id. The packagePath check always passes, because getFilesDirectoryPath returns a string.
        String fileDownloadPath = null;
            if ((context != null) && (dfs != null)) {
                String packagePath = Utils.getFilesDirectoryPath(context);
                if (packagePath != null) {
                    String acerCloudId = Sys.getAcerCloudId(context);
                    if (acerCloudId != null) {
                        final String encodeFilePath = createmd5String(dfs.fullPath);
                        if (encodeFilePath != null) {
                            fileDownloadPath = packagePath + "DOCSave/"
                                    + acerCloudId + "/" + encodeFilePath;
                        }
                    }
                }
            }
        return fileDownloadPath;
    }

    /*================================================================================
    * mime type routine
    ================================================================================*/
    public static String getFileExtension(String path){
        // MimeTypeMap parses the path as a URL and can yield nothing. In that case the text after
        // the last dot in the file name is used, and a name with no dot gives an empty string.
        // "Report.DOCX" gives "docx".
        String extension = null;
        if(path != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            extension = mime.getFileExtensionFromUrl(path);
            if (TextUtils.isEmpty(extension)) {
                int idx = path.lastIndexOf('.');
                if (idx > path.lastIndexOf('/'))
                    extension = path.substring(idx + 1);

                extension = extension.toLowerCase();
            }
        }
        // The URL-derived result is lowercased here too, so both paths return lowercase.
        return (extension != null) ? extension.toLowerCase() : null;
    }

    public static String getFileMimeType(String existPath){
        String mimeType = null;
        String ext = getFileExtension(existPath);
        if(ext != null){
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimeType = mime.getMimeTypeFromExtension(ext);
            // Extensions missing from the system map are first matched against a few known ones.
            // Any other becomes application/ followed by the extension, so abc gives
            // application/abc.
            if((mimeType == null) || (TextUtils.isEmpty(mimeType))) {
                // fall back for extensions the system doesn't map
                if (ext.equals("xla"))
                    mimeType = "application/vnd.ms-excel";
                else if (ext.equals("ppa"))
                    mimeType = "application/vnd.ms-powerpoint";
                else if (ext.equals("log"))
                    mimeType = "text/plain";
                else if(ext.equals("7z"))
                    mimeType = "application/x-7z-compressed";
                else if(ext.equals("exe"))
                    mimeType = "application/octet-stream";
                else
                    mimeType = "application/" + ext;
            }
        }
        return mimeType;
    }

    /*================================================================================
    * get others package name which can handle share action
    ================================================================================*/
    public static ArrayList<ResolveInfo> querySendIntentActivities(Context context, String filePath) {
        ArrayList<ResolveInfo> appList = null;
        // Returns null when context or path is null; otherwise returns a list, which is empty if
        // no app matches.
        if (context != null && filePath != null) {
            appList = new ArrayList<ResolveInfo>();

            String packageName = context.getPackageName();
            Intent sendIntent = new Intent("android.intent.action.SEND");
            Uri uri = Uri.fromFile(new File(filePath));
            String shareType = getFileMimeType(filePath);
            if(shareType != null)
                sendIntent.setType(shareType);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The stream is a file URI, and the receiving app is granted read permission on it.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PackageManager packManager = context.getPackageManager();
            List<ResolveInfo> list = packManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Matches are sorted by display name, and then every activity from this app's own
            // package is dropped so the app is not offered as a share target to itself.
            Collections.sort(list, new ResolveInfo.DisplayNameComparator(packManager));
            for (ResolveInfo ri : list) {
                String pname = ri.activityInfo.applicationInfo.packageName;
                if(!pname.equals(packageName))
                    appList.add(ri);
            }
        } else
            Log.e(TAG, "query action_send intent activity error!!");

        return appList;
    }

    /*================================================================================
    * delete file/folder routine
    ================================================================================*/
    public static boolean deleteFileSafe(File original) {
        // Returns false for null or for a path that is neither a file nor a directory, such as one
        // that does not exist. The result reflects deleting the renamed path.
        boolean bRet = false;
        if (original != null) {
            // rename first so the original path disappears before deleting
            File rename = new File(original.getAbsolutePath() + System.currentTimeMillis());
            // A folder's contents are removed first through deleteFolder, which calls back here
            // for each child, because File.delete only removes an empty directory.
            if (original.isFile()) {
                // rename file
                original.renameTo(rename);

                // delete file
                bRet = rename.delete();
                if (!bRet)
                    Log.e(TAG, "clear cache error on file: " + rename.getName());

            } else if (original.isDirectory()) {
                // rename folder
                original.renameTo(rename);

                // delete all files and sub folder
                deleteFolder(rename.getAbsolutePath());

                // delete folder
                bRet = rename.delete();
                if (!bRet)
                    Log.e(TAG, "clear cache error on folder: " + rename.getName());
            }
        }
        return bRet;
    }


    public static boolean deleteCacheFile(Context context, FragItemObj.DocsFileStruct dfs) {
        // The result is the last deletion attempted. The download file goes first, then the cache
        // copy at getFileDownloadPath plus / plus the full name, whose result overwrites the
        // first. Returns false when neither file exists.
        boolean bRet = false;
        if((context != null) && (dfs != null)){
            // download file
            if(dfs.isDownloaded && (dfs.downloadPath != null)){
                File file = new File(dfs.downloadPath);
                if((file != null) && (file.exists())){
                    bRet = Utils.deleteFileSafe(file);
                }
            }

            // cache file
            File cacheFile = new File(Utils.getFileDownloadPath(context, dfs) + "/" + dfs.getFullName());
            if((cacheFile != null) && (cacheFile.exists())){
                bRet = Utils.deleteFileSafe(cacheFile);
            }
        }
        return bRet;
    }

    public static boolean hasCacheFile(Context context, FragItemObj.DocsFileStruct dfs){
        // A download path that exists but is not a regular file, such as a folder, is deleted.
        // When no file is found but the entry still claims a download, its cache provider row is
        // cleared by comp_id. The entry's download fields are also reset in place, so the caller's
        // object changes.
        boolean exist = false;
        if((context != null) && (dfs != null)){
            // download file
            if(dfs.isDownloaded && (dfs.downloadPath != null)) {
                File file = new File(dfs.downloadPath);
                if (file != null) {
                    if (file.isFile())
                        exist = true;
                    else
                        Utils.deleteFileSafe(file);
                }
            }

            if(!exist){
                // not exist, check is in db or not
                if(dfs.isDownloaded || (dfs.downloadPath != null)){
                    // is in db, but file doesn't exist, so clear the record in database
                    final Uri uri = Uri.parse("content://com.ixdeVan.provider.CacheProvider/docs");
                    ContentValues cv = new ContentValues();
                    cv.put("is_downloaded", 0);
                    cv.put("download_path", "");
                    cv.put("download_file_time", 0);

                    context.getContentResolver().update(uri, cv, "comp_id=" + dfs.compId, null);
                }

                dfs.isDownloaded = false;
                dfs.downloadPath = null;
            }
        }
        return exist;
    }


    public static long getFolderSize(String folderPath){
        // Adds up regular file lengths, recursing into subfolders. A missing path, a non-folder or
        // a failed listing adds 0.
        long size = 0;
        File folder = new File(folderPath);
        if((folder != null) && folder.isDirectory()){
            File[] files = folder.listFiles();
            if(files != null){
                for(File f : files){
                    if(f != null){
                        if(f.isFile())
                            size += f.length();
                        else if(f.isDirectory())
                            size += getFolderSize(f.getAbsolutePath());
                    }
                }
            }
        }
        return size;
    }

    public static void deleteFolder(String folderPath) {
        // Removes the folder's children but leaves the folder itself. Each child goes through
        // deleteFileSafe, which recurses into subfolders.
        if(folderPath != null){
            File path = new File(folderPath);
            if(path != null && path.isDirectory()) {
                File[] files = path.listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        deleteFileSafe(f);
                    }
                }
            }
        }
    }

    public static String encodeUTF8String(String s){
        String encodeString = null;
        if(s != null) {
            try {
                // URLEncoder writes spaces as +, which is then turned into %20, and encoded
                // slashes are restored so path separators survive. "my docs/a+b.txt" becomes
                // my%20docs/a%2Bb.txt, because the literal plus was already %2B before the
                // replacement. Returns null for null input or when the charset is unsupported.
                encodeString = URLEncoder.encode(s, "UTF-8")
                        .replaceAll("\\+", "%20")
                        .replaceAll("%2F", "/");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return encodeString;
    }

    /**
     * switch page layout
     *
     * @param ori_viewID    original layout id
     * @param new_layoutID  next layout id
     * @param activity      Current Activity
     */
    public static void switchLayout(int ori_viewID, int new_layoutID, Activity activity){
        // The container must be a RelativeLayout in the activity. Its children are replaced by the
        // new layout, which is sized from the container's own width and height params, and the
        // container is brought in front of its siblings.
        RelativeLayout rL = (RelativeLayout) activity.findViewById(ori_viewID);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflating with no parent drops the new layout's root params, so the params passed to
        // addView decide its size.
        View newView = inflater.inflate(new_layoutID, null);
        rL.removeAllViews();
        rL.addView(newView, new RelativeLayout.LayoutParams(rL.getLayoutParams().width, rL.getLayoutParams().height));
        rL.bringToFront();
    }

    /**
     * Shows a one-button dialog with a progress bar.
     */
    public static OneButtonDialog showDownloadDialog(Context context,
                                                        String title, String message, View.OnClickListener onCancelClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The progress variant: the single button reads select_cancel and the message is shown as
        // progress text. The dialog is shown before it is returned.
        OneButtonDialog dialog = new OneButtonDialog(context);
        dialog.enableProgressBar();
        dialog.setTitle(title);
        dialog.setButtonInfo(R.string.select_cancel,
                             onCancelClickListener);
        dialog.setOnCancelListener(onCancelListener);
        dialog.setProgressMessage(message);
        dialog.show();
        return dialog;
    }

    public static OneButtonDialog showOneButtonDialog(Context context,
                                                        String title, String message, View.OnClickListener onCancelClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Same as showDownloadDialog but without a progress bar. The button reads ok,
        // onCancelClickListener is attached to it, and the message is shown as a description.
        OneButtonDialog dialog = new OneButtonDialog(context);
        dialog.setTitle(title);
        dialog.setButtonInfo(R.string.ok,
                             onCancelClickListener);
        dialog.setOnCancelListener(onCancelListener);
        dialog.setDescriptionMessage(message);
        dialog.show();
        return dialog;
    }

    /**
     * show a question dialog with customized message, with negative and positive buttons.
     *
     * @param activity                          running activity
     * @param isThreeBtnDialog                  is dialog a 3-button dialog
     * @param title                             title of dialog
     * @param message                           message of dialog
     * @param onNegativeButtonClickListener     negative button (right side, cancel)
     * @param onPositiveButtonClickListener     positive button (left side, ok)
     * @return the question dialog
     */
    public static QuestionDialog showQuestionDialog(Activity activity, boolean isThreeBtnDialog,
                                                    String title, String message,
                                                    View.OnClickListener onNegativeButtonClickListener,
                                                    View.OnClickListener onPositiveButtonClickListener) {
        // Cancel goes on the right button with the negative listener, and ok goes on the left
        // button with the positive listener.
        QuestionDialog dialog = new QuestionDialog(activity, isThreeBtnDialog);
        dialog.setDialogTitle(title);
        dialog.setDialogRightBtnText(android.R.string.cancel);
        dialog.setDialogLeftBtnText(android.R.string.ok);
        dialog.setRightBtnClickListener(onNegativeButtonClickListener);
        dialog.setLeftBtnClickListener(onPositiveButtonClickListener);
        dialog.setDialogMessage(message);
        dialog.show();
        return dialog;
    }

    /**
     * query if Docs is sign in successfully or not.
     * @param context
     * @return if Docs has signed in
     */
    public static boolean isAcerDocsSignIn(Context context) {
        // Reads a stored preference flag, which stays false until the setter below writes it.
        return PreferencesManager.getBoolean(context,
                                             "PREFERENCE_ACER_DOCS_SIGNED_IN", false);
    }

    /**
     * set a value for if Docs has sign in successfully
     * @param context
     * @param isSign
     */
    public static void setAcerDocsSignIn (Context context, boolean isSign) {
        PreferencesManager.putBoolean(context,
                                      "PREFERENCE_ACER_DOCS_SIGNED_IN", isSign);
    }

    public static void removeCurrentAccount(Context context) {

        Account account = null;
        Account accountArray[] = AccountManager.get(context)
                .getAccountsByType("com.galdador.accounts.ACERCLOUD");
        // Only the first account of the type is removed. Removal is asynchronous, and the callback
        // only logs the outcome.
        if (accountArray != null && accountArray.length > 0) {
            account = accountArray[0];
        }
        if (account == null) {
            L.w( TAG, "account doesn't exist.");
        } else {
            AccountManager.get(context).removeAccount(account,
                                                      new AccountManagerCallback<Boolean>() {

                                                          @Override
                                                          public void run(AccountManagerFuture<Boolean> future) {
                                                              // Starts as true, so a false result or any of the
                                                              // three caught exceptions from getResult is logged
                                                              // as an error.
                                                              boolean errorOccur = true;
                                                              try {
                                                                  errorOccur = !future.getResult();
                                                              } catch (OperationCanceledException e) {
                                                              } catch (IOException e) {
                                                              } catch (AuthenticatorException e) {
                                                              }

                                                              if(errorOccur) {
                                                                  L.e(TAG, "removing account encounter some errors");
                                                              } else {
                                                                  L.i(TAG, "account has been removed.");
                                                              }
                                                          }
                                                      }, null);
        }
    }

    /**
     * return the height of action bar.
     * @param context
     * @return height of action bar.
     */
    public static int getActionBarHeight(Context context) {
        // get height of action bar.
        int height = 0;
        // Returns 0 below API 14. Otherwise it resolves the theme's actionBarSize attribute and
        // converts it to pixels with the display metrics.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            TypedValue tv = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
            height = TypedValue.complexToDimensionPixelSize(tv.data, context
                    .getResources().getDisplayMetrics());
        }
        return height;
    }
}
