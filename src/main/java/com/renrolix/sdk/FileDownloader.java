/*
 * downloadAll starts a DownloadTask, which first calls the callback's onStart on the UI thread. On
 * a background thread it then fetches each URL in list order into a file named by buildLocalPath,
 * trying each URL at most twice. Successes are collected as a URL-to-path map, and deliverResults
 * turns it into JSON on the UI thread, calling onSuccess if at least one file arrived and
 * onFailure if none did. The cancelled flag is a field of the FileDownloader, so every task
 * started from the same instance reads it.
 */
package com.renrolix.sdk;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;

import com.renrolix.sdk.callback.Yx3xSDKCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads a list of URLs one after another into a directory. A cancelled flag is checked between
 * files and between chunks; nothing sets it.
 */
public class FileDownloader
{

    private boolean cancelled = false;

    private String buildLocalPath(String url, String path)
    {

        // With no '/' in the URL, lastIndexOf gives -1, so the whole URL becomes the file name.
        String filename = url.substring(url.lastIndexOf("/") + 1);
        filename = Uri.encode(filename, "UTF-8");
        // The elapsedRealtime millisecond prefix, joined to the name with no separator, keeps
        // repeated downloads of the same name apart: directory d, a URL ending in "/a b.png" and a
        // clock of 123456 give "d/123456a%20b.png".
        return path + File.separator + SystemClock.elapsedRealtime() + filename;
    }

    private boolean downloadFile(String url, String localPath)
    {
        try
        {
            String state = Environment.getExternalStorageState();
            // Without mounted external storage nothing is attempted and false is returned without
            // an exception, which also makes the caller try once more.
            if (state.equals(Environment.MEDIA_MOUNTED))
            {
                URL u = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.connect();
                conn.getContentLength();

                InputStream is = conn.getInputStream();

                File file = LocalDataWriter.getFile(localPath);
                FileOutputStream fos = new FileOutputStream(file);
                int count = 0;
                byte buff[] = new byte[1024];
                // read returns -1 at end of stream; copying 1 KB at a time keeps memory use flat
                // for any file size.
                while ((count = is.read(buff)) > 0)
                {
                    fos.write(buff, 0, count);
                    if (cancelled)
                    {
                        break;
                    }
                }

                fos.close();
                is.close();
                return true;
            }
        }
        catch (final MalformedURLException e)
        {
            e.printStackTrace();
            LocalDataWriter.deleteFile(localPath);
        }
        catch (final IOException e)
        {
            e.printStackTrace();
            LocalDataWriter.deleteFile(localPath);
        }
        return false;
    }

    public void downloadAll(List<String> urls, String path, Yx3xSDKCallback callback)
    {
        // Returns at once; results arrive only through the callback.
        DownloadTask downloadTask = new DownloadTask(urls, path, callback);
        downloadTask.execute();
    }

    class DownloadTask extends AsyncTask<String, Void, Map<String, String>>
    {
        private String pathTemplate;
        private List<String> urls;
        private Yx3xSDKCallback callback;

        public DownloadTask(List<String> urls, String pathTemplate, Yx3xSDKCallback callback)
        {

            this.callback = callback;
            this.urls = urls;
            // Every "{{packageName}}" in the template becomes the app's package name, e.g.
            // "/x/{{packageName}}/img" turns into "/x/" plus the package name plus "/img".
            pathTemplate = pathTemplate.replaceAll("(\\{\\{packageName\\}\\})", Yx3xApplication.packageName);
            this.pathTemplate = pathTemplate;
        }

        protected Map<String, String> downloadInBackground(String... uri)
        {
            Map<String, String> filePaths = new HashMap<String, String>();
            // The varargs argument is ignored; the URL list comes from the constructor, since
            // downloadAll calls execute() with no arguments.
            for (String url : urls)
            {
                if (cancelled)
                {
                    break;
                }

                // The second attempt reuses this same local path; a failed first attempt has
                // already deleted its partial file.
                String localPath = buildLocalPath(url, pathTemplate);
                boolean result = downloadFile(url, localPath);
                if (result)
                {
                    // A URL listed twice keeps only the path of its later download, since the map
                    // is keyed by URL.
                    filePaths.put(url, localPath);
                }
                else
                {
                    //reload
                    result = downloadFile(url, localPath);
                    if (result)
                    {
                        filePaths.put(url, localPath);
                    }
                }
            }

            return filePaths;
        }

        protected void deliverResults(Map<String, String> results)
        {
            JSONObject json;
            try
            {
                json = new JSONObject();
                JSONArray jsonArr = new JSONArray();
                // "urls" echoes every requested URL, failed ones included, so the receiver can
                // compare it with "urls_to_path".
                for (String url : urls)
                {
                    jsonArr.put(url);
                }
                json.put("urls", jsonArr);
                //有部分下载成功
                if (results.size() > 0)
                {
                    jsonArr = new JSONArray();
                    JSONObject result;
                    // HashMap order, so entries do not follow request order. Example: three URLs
                    // with two downloaded give onSuccess with three strings under "urls" and two
                    // url/path objects under "urls_to_path".
                    for (String url : results.keySet())
                    {
                        result = new JSONObject();
                        result.put("url", url);
                        result.put("path", results.get(url));
                        jsonArr.put(result);
                    }
                    json.put("urls_to_path", jsonArr);

                    callback.onSuccess(json);
                }
                else
                {
                    callback.onFailure(json);
                }
            }
            catch (JSONException e)
            {
                // If building the JSON fails, neither onSuccess nor onFailure is called.
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before any download starts.
            callback.onStart();
        }

        @Override
        protected Map<String, String> doInBackground(String... params)
        {
            return this.downloadInBackground(params);
        }

        @Override
        protected void onPostExecute(Map<String, String> result)
        {
            deliverResults(result);
        }
    }

}
