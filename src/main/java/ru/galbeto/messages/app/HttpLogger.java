package ru.galbeto.messages.app;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import ru.galbeto.messages.BuildConfig;

/**
 * Counts a visit of a web site page: a GET of HTTP_LOG_SITE + page whose reply is ignored.
 */
public class HttpLogger {

    private static HttpLogger instance;

    public static synchronized HttpLogger getInstance() {
        if (instance == null) {
            instance = new HttpLogger();
        }
        return instance;
    }

    public void httpLoad(String page) {
        StringRequest request = new StringRequest(Request.Method.GET, HTTP.url(BuildConfig.HTTP_LOG_SITE) + page,
                response -> {
                }, error -> {
                });
        request.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(request);
    }
}
