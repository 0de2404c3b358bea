/*
 * Event carrying one Media item in a public, mutable field.
 */
package com.syvefen.event;

import api.model.Media;

public class MediaEvent {
    public Media media;

    public MediaEvent(Media media) {
        this.media = media;
    }
}
