/*
 * User list page for followers, likers or search results.
 */
package api.model;

import java.util.List;

public class UsersResponse extends Response {

   public List<User> users;
}
