/*
 * Models the outgoing follow state toward a user, along with a Status enum keyed by the strings
 * follows, none and requested.
 */
package com.syvefen.model;

import api.model.FriendshipStatus;

public class Relationship {
    private static final String FOLLOWS = "follows";

    public enum Status {
        FOLLOWS ("follows"),
        NONE ("none"),
        REQUESTED ("requested");

        public String key;

        private Status(String key) {
            this.key = key;
        }

        public static boolean isNone(FriendshipStatus status) {
            // A status counts as none only when all four flags are false.
            return !status.incomingRequest && !status.following && !status.outgoingRequest && !status.blocking;
        }
    }

    public String outgoing_status;

    public boolean isFollowing() {
        // outgoing_status must be non-null, since equals is called on it.
        return outgoing_status.equals(FOLLOWS);
    }
}
