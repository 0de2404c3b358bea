/*
 * Base of every list and result wrapper: status plus paging fields; nextMaxId is a String,
 * matching PrivateService's max_id parameters.
 */
package api.model;

public class Response {

   public String status;
   public boolean autoLoadMoreEnabled;
   public boolean moreAvailable;
   public int numResults;
   public String nextMaxId;
}
