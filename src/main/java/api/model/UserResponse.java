/*
 * Single-user result, such as a profile lookup.
 */
package api.model;

public class UserResponse extends Response {

   public User user;
}
