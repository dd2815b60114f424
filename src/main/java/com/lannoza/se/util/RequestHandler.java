/*
 * Sends the app's server requests through libGDX's Net API and routes the result back to the
 * current screen. A caller first stores positional arguments with setParams, then calls
 * sendRequest. sendRequest pings the server, checks login where the request needs it, builds a
 * response listener and hands off to a per-type method that turns params into named fields. Every
 * request goes to one endpoint, either as a form-encoded POST or as a GET with a query string.
 * Callbacks and error dialogs are posted with Gdx.app.postRunnable, and text bodies stay in
 * response for getResponse.
 */
package com.lannoza.se.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpParametersUtils;
import com.badlogic.gdx.net.HttpRequestBuilder;
import com.lannoza.se.LannoZa;
import com.lannoza.se.screens.BaseScreen;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestHandler {
    // The server address; runs and tests point it elsewhere with -Dlannoza.server=http://127.0.0.1:<port>.
    private static final String SERVER = System.getProperty("lannoza.server", "https://app-server.example");
    /**
     * Endpoint for every request type. The server tells types apart by the flag field each builder
     * puts in, such as login or save_comment.
     */
    private static final String AJAX_URL = SERVER + "/ajax-requests.php";
    /**
     * Used only by isConnected.
     */
    private static final String PING_URL = SERVER + "/ping";
    /**
     * Supplies the current screen, the login state and the zone unzipper.
     */
    private final LannoZa context;

    /**
     * Positional arguments for the next request, whose meaning depends on the type. For LOGIN,
     * params[0] is the email and params[1] the password. For DOWNLOAD_ZONE_DATA, params[0] is the
     * zone id and params[1] is passed to unzipZoneFiles.
     */
    private Object[] params;
    /**
     * Body of the latest text response. A zone download does not set it, because that body is read
     * as a stream.
     */
    private String response;
    /**
     * Copied from sendRequest so the listener knows whether the body must contain "success".
     */
    private boolean successResponse = false;

    public RequestHandler(LannoZa context) {
        this.context = context;
    }

    /**
     * With no failure callback, transport failures and cancellations show an error on the current
     * screen.
     */
    public void sendRequest(final REQUEST_TYPE type, final boolean isLoggedIn, final boolean successResponse, final Runnable callback) {
        sendRequest(type, isLoggedIn, successResponse, callback, null);
    }

    /**
     * setParams must already hold enough values for the chosen type, because the builder methods
     * index params directly. If the ping fails, or login is required but missing, nothing is sent
     * and neither callback runs; the screen shows an error or asks for login.
     */
    public void sendRequest(final REQUEST_TYPE type, final boolean isLoggedIn, final boolean successResponse, final Runnable callback, final Runnable failedCallback) {
        this.successResponse = successResponse;
        // The screen is captured here, so later errors go to the screen that started the request
        // even if the active screen changes meanwhile.
        final BaseScreen currentScreen = context.getScreen();
        // isConnected blocks this thread for up to its 500 ms connect timeout.
        if (!isConnected()) {
            currentScreen.showError("Kunde int kontakta servern. Kontrollera din anslutning och försök igen");
            return;
        }
        if (isLoggedIn && !context.isLoggedIn()) {
            currentScreen.askForLogin();
            return;
        }

        Net.HttpResponseListener responseListener = new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                boolean success = true;
                // Zone data is unzipped straight from the response stream, and unzipZoneFiles
                // reports whether it worked. Every other type reads the body as text.
                switch (type) {
                    case DOWNLOAD_ZONE_DATA:
                        success = context.assets.unzipZoneFiles(httpResponse.getResultAsStream(), params[1].toString());
                        break;
                    default:
                        response = httpResponse.getResultAsString();
                        // With the flag set, a body that lacks the word success counts as a
                        // failure, and that body is then shown as the error message. For example,
                        // a body of "Wrong password" is shown on the screen.
                        if (RequestHandler.this.successResponse) {
                            if (!response.contains("success")) {
                                success = false;
                            }
                        }
                        break;
                }

                if (success) {
                    // Runs callback on the application thread instead of the network thread that
                    // delivers the response.
                    Gdx.app.postRunnable(callback);
                } else if (type == REQUEST_TYPE.DOWNLOAD_ZONE_DATA) {
                    // A zone that could not be unzipped fails as a broken connection does.
                    failed(null);
                } else if (response != null) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            currentScreen.showError(response);
                        }
                    });
                }
            }

            @Override
            public void failed(Throwable t) {
                if (failedCallback != null) {
                    Gdx.app.postRunnable(failedCallback);
                } else {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            currentScreen.showError("Kunde int kontakta servern. Kontrollera din anslutning och försök igen");
                        }
                    });
                }
            }

            @Override
            public void cancelled() {
                if (failedCallback != null) {
                    Gdx.app.postRunnable(failedCallback);
                } else {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            currentScreen.showError("Anslutningen avbröts");
                        }
                    });
                }
            }
        };

        // Each REQUEST_TYPE value has its own case; the chosen method sends the request, and the
        // listener above receives the result.
        switch (type) {
            case DOWNLOAD_ZONE_DATA:
                downloadZoneData(responseListener);
                break;
            case LOGIN:
                login(responseListener);
                break;
            case LOAD_AREAS:
                loadAreas(responseListener);
                break;
            case SAVE_TRACKS:
                saveTracks(responseListener);
                break;
            case SAVE_COMMENT:
                saveComment(responseListener);
                break;
            case SAVE_VOTE:
                saveVote(responseListener);
                break;
            case DELETE_COMMENT:
                deleteComment(responseListener);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the varargs array as given. Later sendRequest calls keep using it until setParams is
     * called again.
     */
    public void setParams(Object... params) {
        this.params = params;
    }

    private void login(Net.HttpResponseListener responseListener) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("login", "true");
        map.put("email", params[0].toString());
        map.put("password", params[1].toString());
        // 3000 ms timeout. POST keeps the password out of the URL.
        Net.HttpRequest request = createRequest(map, Net.HttpMethods.POST, 3000);
        Gdx.net.sendHttpRequest(request, responseListener);
    }

    private void loadAreas(Net.HttpResponseListener responseListener) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("get_all", "true");
        map.put("user_id", params[0].toString());
        // line_id is sent only when a second parameter is given.
        if (this.params.length > 1) {
            map.put("line_id", this.params[1].toString());
        }
        // As a GET, the fields go into the query string through createUrl.
        Net.HttpRequest request = createRequest(map, Net.HttpMethods.GET, 3000);
        Gdx.net.sendHttpRequest(request, responseListener);
    }

    private void downloadZoneData(Net.HttpResponseListener responseListener) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("zone_data", "true");
        map.put("zone_id", params[0].toString());
        // The file name comes from the zone id: zone 12 asks for 12.zip.
        map.put("file_name", params[0].toString() + ".zip");
        map.put("version", "1.1");
        // A timeout of 0 makes libGDX wait until the transfer is done.
        Net.HttpRequest request = createRequest(map, Net.HttpMethods.GET, 0);
        Gdx.net.sendHttpRequest(request, responseListener);
    }

    private void saveTracks(Net.HttpResponseListener responseListener) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("save_tracks", "true");
        // Expects eleven params in this order: zone id, user id, tracks id, path, times, time,
        // length, altitude gain, altitude loss, top elevation and bottom elevation.
        map.put("zone_id", params[0].toString());
        map.put("user_id", params[1].toString());
        map.put("tracks_id", params[2].toString());
        map.put("path", params[3].toString());
        map.put("times", params[4].toString());
        map.put("time", params[5].toString());
        map.put("length", params[6].toString());
        map.put("altitude_gain", params[7].toString());
        map.put("altitude_loss", params[8].toString());
        map.put("top_elevation", params[9].toString());
        map.put("bottom_elevation", params[10].toString());
        Net.HttpRequest request = createRequest(map, Net.HttpMethods.POST, 3000);
        Gdx.net.sendHttpRequest(request, responseListener);
    }

    private void saveComment(Net.HttpResponseListener responseListener) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("save_comment", "true");
        map.put("user_id", params[0].toString());
        map.put("line_id", params[1].toString());
        map.put("title", params[2].toString());
        map.put("comment", params[3].toString());
        Net.HttpRequest request = createRequest(map, Net.HttpMethods.POST, 3000);
        Gdx.net.sendHttpRequest(request, responseListener);
    }

    private void saveVote(Net.HttpResponseListener responseListener) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("save_vote", "true");
        map.put("user_id", params[0].toString());
        map.put("line_id", params[1].toString());
        map.put("rating", params[2].toString());
        map.put("difficulty", params[3].toString());
        Net.HttpRequest request = createRequest(map, Net.HttpMethods.POST, 3000);
        Gdx.net.sendHttpRequest(request, responseListener);
    }

    private void deleteComment(Net.HttpResponseListener responseListener) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("delete_comment", "true");
        map.put("user_id", params[0].toString());
        map.put("comment_id", params[1].toString());
        Net.HttpRequest request = createRequest(map, Net.HttpMethods.POST, 3000);
        Gdx.net.sendHttpRequest(request, responseListener);
    }

    /**
     * POST puts the URL-encoded fields in the body with the form content type. Other methods
     * append them to the URL. The timeout is in milliseconds.
     */
    private Net.HttpRequest createRequest(HashMap<String, String> map, String method, int timeout) {
        HttpRequestBuilder builder = new HttpRequestBuilder();
        Net.HttpRequest request;
        if (method.equals(Net.HttpMethods.POST)) {
            request = builder.newRequest().method(method).url(AJAX_URL).build();
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            request.setContent(HttpParametersUtils.convertHttpParameters(map));
        } else {
            request = builder.newRequest().method(method).url(AJAX_URL + "?" + createUrl(map)).build();
        }
        request.setTimeOut(timeout);
        return request;
    }

    /**
     * Joins key=value pairs with "&", adding one after every pair but the last. Only values are
     * URL-encoded; keys go in as they are. The order follows HashMap iteration, so zone_data=true
     * and zone_id=12 may come out as zone_id=12&zone_data=true.
     */
    private String createUrl(HashMap<String, String> map) {
        String url = "";
        int i = 1;
        int count = map.size();
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> pairs = iterator.next();
            url += pairs.getKey() + "=" + encode(String.valueOf(pairs.getValue()));
            if (i++ < count) {
                url += "&";
            }
        }
        return url;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public String getResponse() {
        return response;
    }

    public Object[] getParams() {
        return params;
    }

    /**
     * True when a connection to the ping URL opens within 500 ms. No response is read, so any HTTP
     * status counts as reachable. Any exception, including a timeout or a bad URL, gives false.
     * Runs on the calling thread.
     */
    public static boolean isConnected() {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(PING_URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(500);
            urlConnection.connect();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // disconnect in finally releases the connection whether or not connect succeeded.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public enum REQUEST_TYPE {LOGIN, LOAD_AREAS, DOWNLOAD_ZONE_DATA, SAVE_TRACKS, SAVE_COMMENT, SAVE_VOTE, DELETE_COMMENT}
}
