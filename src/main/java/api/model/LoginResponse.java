/*
 * Login result; loggedInUser holds the account when the login succeeds.
 */
package api.model;

public class LoginResponse extends Response {

   public User loggedInUser;
}
