package com.midevio.travel.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.midevio.travel.App;
import com.midevio.travel.R;
import com.midevio.travel.utils.Logger;
import com.midevio.travel.utils.PrefsUtils;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Gives the backend's Retrofit service. The base URL is the "api_base_url" preference when set,
 * else the api_base_url string resource; the service is built again when that URL changes.
 * Callbacks arrive on the main thread.
 */
public class ApiClient {

    private static final OkHttpClient httpClient = new OkHttpClient();

    private static ApiService service;
    private static String serviceBaseUrl;

    public static synchronized ApiService getService() {
        String baseUrl = getBaseUrl(App.getInstance());
        if (service == null || !baseUrl.equals(serviceBaseUrl)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(httpClient)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build();
            service = retrofit.create(ApiService.class);
            serviceBaseUrl = baseUrl;
            Logger.debug("ApiClient base url:" + baseUrl);
        }
        return service;
    }

    private static String getBaseUrl(Context context) {
        String baseUrl = (String) PrefsUtils.get(context, "api_base_url", "");
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = context.getString(R.string.api_base_url);
        }
        // Retrofit takes relative paths only against a base URL that ends with a slash.
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }
}
