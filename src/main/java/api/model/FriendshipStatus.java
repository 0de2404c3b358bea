/*
 * Relationship flags; isPrivate reads from the is_private key under GsonProvider's policy.
 */
package api.model;

public class FriendshipStatus {

   public boolean outgoingRequest;
   public boolean following;
   public boolean followedBy;
   public boolean incomingRequest;
   public boolean blocking;
   public boolean isPrivate;
}
