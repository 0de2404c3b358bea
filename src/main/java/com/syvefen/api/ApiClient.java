/*
 * Builds the two API entry points used by ApiRequests. getPrivateApi wraps PrivateApi around the
 * application context. createPageService makes a Retrofit service that fetches page data relative
 * to BASE_HTTPS.
 */
package com.syvefen.api;

import api.PrivateApi;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvefen.App;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    /**
     * Read once, when the class loads, from the "service.url" system property; when that property
     * is absent, the built-in default is used.
     */
    public static final String BASE_HTTPS = System.getProperty("service.url", "https://www.instagram.com/");

    public static PrivateApi getPrivateApi() {
        return PrivateApi.with(App.getAppContext());
    }

    /**
     * Each call builds a new OkHttpClient, Gson and Retrofit instance, so every caller gets a
     * separate service.
     */
    public static PageDataService createPageService() {
        OkHttpClient client = new OkHttpClient.Builder().build();
        // LOWER_CASE_WITH_UNDERSCORES only names fields that have no @SerializedName; both
        // PageDataService fields carry one, so their JSON keys come from the annotations.
        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_HTTPS)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        return retrofit.create(PageDataService.class);
    }
}
