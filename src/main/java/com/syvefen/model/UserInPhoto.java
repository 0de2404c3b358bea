/*
 * Tags a user at an x, y position within a photo.
 */
package com.syvefen.model;

public class UserInPhoto {
    public User user;
    public Position position;

    public class Position {
        public double x;
        public double y;
    }
}
