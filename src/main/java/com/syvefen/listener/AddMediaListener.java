/*
 * Callbacks for the four ways of adding media: taking or picking photos and videos.
 */
package com.syvefen.listener;

public interface AddMediaListener {
    void onNewPhoto();
    void onPickPhoto();
    void onPickVideo();
    void onNewVideo();
}
