/*
 * Holds a user's profile fields and converts them to the api model's user type.
 */
package com.syvefen.model;

public class User {
    public String id;
    public String profile_picture;
    public String username;
    public String full_name;
    public String bio;
    public String website;
    public Counts counts;
    public float distance;

    public static api.model.User toApiUser(User from) {
        api.model.User to = new api.model.User();
        to.profilePicUrl = from.profile_picture;
        to.username = from.username;
        // The id must parse as a decimal long. The website, counts and distance fields are not
        // carried over.
        to.pk = Long.valueOf(from.id);
        to.fullName = from.full_name;
        to.biography = from.bio;

        return to;
    }
}
