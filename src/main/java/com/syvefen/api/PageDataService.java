/*
 * Retrofit interface that fetches a post's page data by shortcode; ApiRequests.getMediaByShortcode
 * reads PageData.media.mediaId from it to request the full media.
 */
package com.syvefen.api;

import com.google.gson.annotations.SerializedName;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface PageDataService {

    @GET("p/{shortcode}/?__a=1")
    Call<PageData> getMediaPage(@Path("shortcode") String shortcode);

    class PageData {
        @SerializedName("a")
        PageMedia media;
    }

    class PageMedia {
        @SerializedName("a")
        String mediaId;
    }

}
