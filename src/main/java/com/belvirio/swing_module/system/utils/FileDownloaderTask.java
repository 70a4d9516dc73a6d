/*
 * Downloads a file into the public Downloads folder in the background, then opens it with an
 * ACTION_VIEW intent through the app's FileProvider. doInBackground returns the file, or null on
 * any error, and onPostExecute does nothing on null. The URL comes from the execute argument or,
 * when none is given, from the constructor.
 */
package com.belvirio.swing_module.system.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 페이지가 링크한 문서나 미디어 파일을 내려받은 뒤 그 파일을 여는 작업
 */
public class FileDownloaderTask extends AsyncTask<String, Void, File> {

    private Activity activity;
    private String url;

    public FileDownloaderTask(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    protected File doInBackground(String... urls) {
        // An argument passed to execute wins over the constructor's url.
        String fileUrl = urls.length > 0 ? urls[0] : url;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        // The name is guessed from the URL, e.g. .../docs/report.pdf gives report.pdf; an existing
        // file with that name is overwritten.
        File file = new File(dir, URLUtil.guessFileName(fileUrl, null, null));
        try {
            InputStream is = new URL(fileUrl).openStream();
            OutputStream os = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // Copies up to 8 KB per pass until read returns -1 at end of stream.
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            } finally {
                // Both streams are closed even if the copy throws, and the output is closed first.
                os.close();
                is.close();
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            // A partial or failed download is removed so no broken file is left behind.
            file.delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        if (file == null) {
            return;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Uses the ".provider" authority, which is separate from the capture provider.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType != null ? mimeType : "*/*");
        // Grants the viewing app read access to this one URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
