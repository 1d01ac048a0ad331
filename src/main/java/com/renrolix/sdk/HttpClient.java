/*
 * Sends one HTTPS GET or form POST per HttpClient on an AsyncTask and hands the outcome to a
 * Yx3xSDKCallback. getRequest and postRequest each create a client and start its task at once;
 * startGet adds the fixed sv and gv parameters to the query string and startPost adds them to the
 * form list. On the background thread the task opens an HttpsURLConnection and keeps it and its
 * response stream in this client's fields, where close() can reach them, clearing them in its
 * finally block. onStart runs on the UI thread before the request; afterwards deliverResponse
 * wraps the body, or null on any failure, into JSON for onSuccess or onFailure.
 */
package com.renrolix.sdk;

import android.os.AsyncTask;

import com.renrolix.sdk.callback.Yx3xSDKCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient
{

    /**
     * Static and shared by every client, read when each task runs. It is applied separately to
     * connecting and to reading, so a slow server can take up to twice this before the request
     * fails.
     */
    public static int timeoutMillis = 60000;

    /**
     * Written on the background thread and read by close() on whichever thread calls it; null
     * whenever no request is in progress.
     */
    private HttpsURLConnection postConnection = null;
    private InputStream postStream = null;
    private HttpsURLConnection getConnection = null;
    private InputStream getStream = null;

    public static HttpClient getRequest(String url, String query, Yx3xSDKCallback callback)
    {
        // The returned client is useful mainly for close(); the result itself arrives only through
        // the callback.
        HttpClient client = new HttpClient();
        client.startGet(url, query, callback);
        return client;
    }

    public static HttpClient postRequest(String url, List<NameValuePair> params, Yx3xSDKCallback callback)
    {
        HttpClient client = new HttpClient();
        client.startPost(url, params, callback);
        return client;
    }

    /**
     * Lines are joined without newlines. On an I/O error this returns null, so a partial read is
     * delivered as a network failure.
     */
    private String readStream(InputStream is)
    {
        String line = "";
        StringBuffer total = new StringBuffer();
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            while ((line = reader.readLine()) != null)
            {
                total.append(line);
            }
            return total.toString();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A null response means a non-200 status or an exception. It is reported as result -5000.
     * errorCode is always 200. Otherwise the raw body goes in "content" with result 0.
     */
    private void deliverResponse(String response, int errorCode, Yx3xSDKCallback callback)
    {

        // The whole response body goes to the debug log.
        SdkLogger.debug("Response:" + response);
        if (response == null)
        {
            //errorCode返回错误码
            JSONObject json = new JSONObject();
            try
            {
                json.put("result", -5000);
                json.put("msg", "网络错误,错误码:" + errorCode);
                callback.onFailure(json);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            JSONObject json = new JSONObject();
            try
            {
                json.put("result", 0);
                json.put("content", response);
                callback.onSuccess(json);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void startGet(String url, String query, Yx3xSDKCallback callback)
    {

        //普通参数
        if (query != null && query.length() != 0)
        {
            // The query is appended as given, so its values must already be URL-encoded. Example:
            // query "a=1" becomes "a=1&sv=v1.0.1&gv=" followed by the channel; a null or empty
            // query keeps only the fixed part.
            query += "&";
            query = query + "sv=v1.0.1&gv=" + SdkConfig.channel;
        }
        else
        {
            query = "sv=v1.0.1&gv=" + SdkConfig.channel;
        }

        // The URL must not already contain '?', since a second one is added here.
        url = url + "?" + query;

        //发送请求
        GetTask asyncTask = new GetTask(callback);
        asyncTask.execute(url);
    }

    private void startPost(String url, List<NameValuePair> params, Yx3xSDKCallback callback)
    {

        // A null list becomes an empty one so the fixed parameters are still sent.
        if (params == null)
        {
            params = new ArrayList<NameValuePair>();
        }

        //普通参数
        params.add(new NameValuePair("sv", "v1.0.1"));
        params.add(new NameValuePair("gv", SdkConfig.channel));

        //发送请求
        PostTask asyncTask = new PostTask(params, callback);
        asyncTask.execute(url);
    }

    public void close()
    {
        // Only stream closing and disconnecting happen here; the outer catch keeps any runtime
        // exception from reaching the caller.
        try
        {
            if (postStream != null)
            {
                try
                {
                    postStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (postConnection != null)
            {
                postConnection.disconnect();
            }
            if (getStream != null)
            {
                try
                {
                    getStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (getConnection != null)
            {
                getConnection.disconnect();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Executed with the URL as its only argument; the form parameters come from the constructor.
     */
    class PostTask extends AsyncTask<String, Void, String>
    {

        private Yx3xSDKCallback callback;
        private List<NameValuePair> params;
        private int errorCode = HttpURLConnection.HTTP_OK;

        public PostTask(List<NameValuePair> params, Yx3xSDKCallback callback)
        {
            this.params = params;
            this.callback = callback;
        }

        protected String post(String... urls)
        {

            String text = null;
            try
            {
                URL url = new URL(urls[0]);
                // Because of this cast only https URLs work: an http URL throws
                // ClassCastException, which the catch below turns into a null result and so into a
                // failure.
                postConnection = (HttpsURLConnection) url.openConnection();
                postConnection.setDoOutput(true);
                postConnection.setUseCaches(false);
                postConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                postConnection.setRequestMethod("POST");
                postConnection.setConnectTimeout(timeoutMillis);
                postConnection.setReadTimeout(timeoutMillis);

                StringBuilder dataBuilder = new StringBuilder();
                // Keys go in unencoded and values URL-encoded, e.g. ("user","a b") and
                // ("sv","v1.0.1") give "user=a+b&sv=v1.0.1". A null value makes URLEncoder throw,
                // which ends as a failure.
                for (int i = 0; i < params.size(); i++)
                {
                    if (i > 0)
                    {
                        dataBuilder.append("&");
                    }
                    dataBuilder.append(params.get(i).getKey() + "=" + URLEncoder.encode(params.get(i).getValue(), "UTF-8"));
                }

                // Writing the body opens the connection, so the body is sent before the response
                // code is read.
                postConnection.getOutputStream().write(dataBuilder.toString().getBytes());

                postConnection.connect();

                final int responseCode = postConnection.getResponseCode();
                // Any status other than 200 leaves text null, which is reported as a network
                // failure without the body.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    postStream = postConnection.getInputStream();
                    text = readStream(postStream);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Clearing the fields afterwards makes a later close() do nothing for this
                // finished request.
                if (postStream != null)
                {
                    try
                    {
                        postStream.close();
                        postStream = null;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                if (postConnection != null)
                {
                    postConnection.disconnect();
                    postConnection = null;
                }
            }

            return text;
        }

        protected void deliverResult(String result)
        {
            deliverResponse(result, errorCode, callback);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the background step.
            callback.onStart();
        }

        @Override
        protected String doInBackground(String... params)
        {
            return this.post(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the UI thread with the string post returned, null on failure.
            deliverResult(result);
        }

    }

    class GetTask extends AsyncTask<String, Void, String>
    {

        private Yx3xSDKCallback callback;
        private int errorCode = HttpURLConnection.HTTP_OK;

        public GetTask(Yx3xSDKCallback callback)
        {
            this.callback = callback;
        }

        /**
         * Same flow as PostTask.post without a body; the parameters are already in the URL built
         * by startGet.
         */
        protected String fetch(String... urls)
        {

            String text = null;
            try
            {
                URL url = new URL(urls[0]);
                getConnection = (HttpsURLConnection) url.openConnection();
                // No body: with output on, Android's HttpURLConnection would send the GET as a POST.
                getConnection.setDoOutput(false);
                getConnection.setUseCaches(false);
                getConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                getConnection.setRequestMethod("GET");
                getConnection.setConnectTimeout(timeoutMillis);
                getConnection.setReadTimeout(timeoutMillis);

                getConnection.connect();

                final int responseCode = getConnection.getResponseCode();
                // As in post, a non-200 status gives a null result.
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    getStream = getConnection.getInputStream();
                    text = readStream(getStream);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (getStream != null)
                {
                    try
                    {
                        getStream.close();
                        getStream = null;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (getConnection != null)
                {
                    getConnection.disconnect();
                    getConnection = null;
                }
            }

            return text;
        }

        protected void deliverResult(String result)
        {
            deliverResponse(result, errorCode, callback);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            callback.onStart();
        }

        @Override
        protected String doInBackground(String... params)
        {
            return this.fetch(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            deliverResult(result);
        }
    }

}
