/*
 * Talks to a remote recognition service over HTTP. The constructor builds a pooled Apache HTTP
 * client and reads several stored preference values once. The setters must supply the URLs, and
 * the security token where needed, before any request is made. connect posts the cached collection
 * token as a form body through HttpURLConnection. search builds a multipart POST with the query
 * image, identifiers and each stored emotion's multicontent code, records product data from the
 * first result in preferences, and then hands the status code and raw body to the callback.
 */
package com.daltenix;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.talrinia.sdk.models.EmotionLocal;
import com.talrinia.sdk.models.Multicontent;
import com.talrinia.sdk.utils.DbHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implemented class for connection to the CRS, provides basic search and connect functions to the CRS
 */
public class MyCRSConnect extends CRSConnect {

    /**
     * Target of the multipart POST in search; it must be set through setSearchUrl before search
     * runs.
     */
    private String searchUrl = "";
    /**
     * Parsed into a URL at the start of connect, so it must hold a valid address before connect is
     * called.
     */
    private String connectUrl = "";
    /**
     * Sent only by search, as the securityToken field.
     */
    private String security = "";
    /**
     * Filled once in the constructor and used only by connect; search reads the same preference
     * again on every call instead.
     */
    private String token = "";
    private String userId = "";
    private String userEmail = "";
    private String lang = "";
    private String device = "";
    private String packageName;

    /**
     * One client shared by every search call; the thread-safe connection manager lets calls from
     * several threads share its pooled connections.
     */
    private DefaultHttpClient mHttpClient=null;

    public DbHandler dbHandler;
    private SharedPreferences preferences;

    /**
     * Registers plain sockets on port 80 and SSL sockets on port 443, opens the database handler,
     * and caches preference values; later edits to those preferences do not reach the cached
     * fields.
     */
    public MyCRSConnect(Activity activity) {
        packageName = activity.getApplicationContext().getPackageName();
        Log.d("MyCSRConnect", "Package name: " + packageName);

        BasicHttpParams params = new BasicHttpParams();
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        mHttpClient = new DefaultHttpClient(cm, params);

        dbHandler = new DbHandler(activity);
        // Mode 0 is Context.MODE_PRIVATE.
        preferences = activity.getSharedPreferences("EmotionAndroid", 0);

        // Cache some values in this class.
        token = preferences.getString("point_collection", "");
        userId = preferences.getString("userId", "");
        userEmail = preferences.getString("accountEmail", "");
        lang = preferences.getString("lang", "");
        device = preferences.getString("", "");
    }

    /**
     * Set the search url
     * @param url url
     */
    @Override
    public void setSearchUrl(String url) {
        searchUrl = url;
    }

    /**
     * Set the connect url
     * @param url The url
     */
    @Override
    public void setConnectUrl(String url) {
        connectUrl = url;
    }

    /**
     * Set the security code for connecting
     * @param securityToken The security code
     */
    public void setSecurityToken(String securityToken) {
        security = securityToken;
    }

    /**
     * Connects to the CRS and passes the response code and body to the callback.
     * @param connectParams Connect parameters
     * @param cb Callback when it's connected
     * @throws IOException
     */
    @Override
    public void connect(ConnectParams connectParams, final NetworkCallback cb) throws IOException {
        Log.d("CONNECTION", "Connect performed");
        // A malformed connectUrl throws MalformedURLException here, which is an IOException.
        URL url = new URL(connectUrl);
        HttpURLConnection connection;
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoInput(true);
        connection.setDoOutput(true);
        // Pairs are joined as key=value with & between them and none after the last, so a token
        // "abc" gives the body "token=abc".
        ArrayList<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
        parameters.add(new Pair<String, String>("token", token));
        String urlParameters = "";
        for (int i = 0; i < parameters.size(); i++) {
            Pair<String, String> pair = parameters.get(i);
            urlParameters += pair.first + "=" + pair.second;
            if (i < parameters.size() - 1) {
                urlParameters += "&";
            }
        }
        // Opening the output stream starts the request, so the later connect() call has no further
        // effect.
        OutputStream os = connection.getOutputStream();
        // getBytes uses the platform default charset.
        os.write(urlParameters.getBytes());
        os.close();
        connection.connect();

        // Response from Server after you make a request
        StringBuilder chain = new StringBuilder("");
        InputStream inputStream = null;
        try {
            // For an HTTP error status getInputStream throws, so the body is read from the error
            // stream instead. That stream is null when the error has no body.
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            inputStream = connection.getErrorStream();
        }

        // Null when an error response has no body; the callback then receives an empty string.
        if (inputStream != null) {
            BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            try {
                while ((line = rd.readLine()) != null) {
                    chain.append(line);
                }
            } finally {
                rd.close();
            }
        }
        final String stringResponse = chain.toString();
        Log.d("com.cb.emotions", "CALLED CONNECT");
        // The status code has already been read along with the response, so this call does not
        // send a new request.
        cb.onResult(connection.getResponseCode(), stringResponse);
        // Runs only after the callback returns, so the connection is held open until the callback
        // finishes.
        connection.disconnect();
    }


    /**
     * Sends a search request to the CRS and passes the response code and body to the callback.
     * @param searchParams Search parameters
     * @param cb Callback for the search
     * @throws IOException
     * @throws ParseException
     */
    @Override
    public void search(SearchParams searchParams, NetworkCallback cb) throws IOException, ParseException {
        CLog.i("Sending cloud Image Recognition request");

        // The image bytes go out as the "image" part with the file name query.img.
        ByteArrayBody byteArrayBody = new ByteArrayBody(searchParams.image, "query.img");
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // Read from preferences on every call, so a token saved after construction is used here.
        entityBuilder.addTextBody("token", preferences.getString("point_collection", ""));
        if (searchParams.requestBoundingBoxes) {
            entityBuilder.addTextBody("bboxes", "true");
        }
        entityBuilder.addPart("image", byteArrayBody);
        entityBuilder.addTextBody("app_id", searchParams.appID);
        entityBuilder.addTextBody("version", searchParams.sdkVersion);

        // Send the multicontent code of each stored emotion, keyed by its permalink
        if (dbHandler.getAllEmotions() != null) {
            for (EmotionLocal emLocal : dbHandler.getAllEmotions()) {
                String localMulticontentCode = emLocal.getMulticontentCode();
                if (localMulticontentCode != null && !localMulticontentCode.equals("")) {
                    String localPermalink = emLocal.getPermalink();
                    Multicontent multicontent = dbHandler.findMulticontent(localMulticontentCode, localPermalink);
                    if (multicontent != null && multicontent.getCode() != null && !"".equals(multicontent.getCode())) {
                        entityBuilder.addTextBody(localPermalink, multicontent.getCode());
                    }
                }
            }
        }

        entityBuilder.addTextBody("collectionToken", preferences.getString("point_collection", ""));
        entityBuilder.addTextBody("securityToken", security);
        entityBuilder.addTextBody("userId", userId);
        entityBuilder.addTextBody("app_id_catch", packageName);
        // Logged-in users send their cached account email; otherwise the stored udid goes in the
        // same userEmail field.
        if (preferences.getBoolean("loggedIn", false)){
            entityBuilder.addTextBody("userEmail", userEmail);
        } else {
            String udid = preferences.getString("udid", "");
            entityBuilder.addTextBody("userEmail", udid);
        }
        entityBuilder.addTextBody("lang", lang);
        entityBuilder.addTextBody("device", device);

        String target_code = preferences.getString("target_code", "");
        // Sent only when a non-empty target code has been saved.
        if (target_code.length() > 0) {
            entityBuilder.addTextBody("target_code", target_code);
        }

        final HttpEntity entity = entityBuilder.build();
        final HttpPost request = new HttpPost(searchUrl);
        request.setEntity(entity);
        // Blocks until the server answers; Android throws NetworkOnMainThreadException if this
        // runs on the UI thread.
        HttpResponse response = mHttpClient.execute(request);
        // If no response comes back, the callback is never called.
        if (response != null) {
            final int statusCode = response.getStatusLine().getStatusCode();
            // Reading the whole entity consumes it, which frees the pooled connection for the next
            // request.
            final String stringResponse = EntityUtils.toString(response.getEntity());

            //Parsejar informació Product Data
            try {
                // Any parse or lookup failure is caught below and logged, so the callback still
                // receives the raw body.
                JSONObject raw_json = new JSONObject(stringResponse);
                JSONArray array_results = raw_json.getJSONArray("results");

                // Only the first result is checked. For
                // {"results":[{"product_data":{"last_code":"7"}}]}, the whole product_data object
                // is stored under last_p_data and "7" is stored under last_code.
                if (array_results.length() > 0 && array_results.getJSONObject(0).has("product_data")) {

                    JSONObject product_data = array_results.getJSONObject(0).getJSONObject("product_data");
                    // commit writes to storage synchronously before the next step.
                    preferences.edit().putString("last_p_data", product_data.toString()).commit();

                    if (product_data.has("last_code")) {
                        preferences.edit().putString("last_code", product_data.getString("last_code")).commit();
                    }
                }
            } catch (Exception ex) {
                Log.d("PRODUCT_DATA", "ERROR IN SEARCH: " + ex.getMessage());
            }

            // The callback gets the unparsed body whether or not product data was found.
            cb.onResult(statusCode, stringResponse);
        }
    }
}
