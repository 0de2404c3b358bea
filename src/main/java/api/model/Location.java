/*
 * Place attached to media; pk and id are strings, while facebookPlacesId is numeric.
 */
package api.model;

public class Location {

   public String pk;
   public String id;
   public double lat;
   public double lng;
   public String name;
   public String address;
   public String city;
   public String externalSource;
   public long facebookPlacesId;
}
