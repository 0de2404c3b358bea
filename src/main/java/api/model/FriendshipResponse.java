/*
 * Follow or unfollow result, with the relationship state afterwards.
 */
package api.model;

public class FriendshipResponse extends Response {

   public FriendshipStatus friendshipStatus;
}
