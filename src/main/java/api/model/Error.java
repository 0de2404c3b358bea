/*
 * Error body fields; not a Response subclass, so it carries no paging data.
 */
package api.model;

public class Error {

   public String message;
   public String errorTitle;
   public String status;
   public String errorType;
}
