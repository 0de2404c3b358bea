/*
 * Shared constants for the request layer; API_URL takes its host from the service.url system
 * property, falls back to a default host, and always appends api/v1/.
 */
package api.internal;

public interface Constants {

   public static final String API_URL = System.getProperty("service.url", "https://i.instagram.com/") + "api/v1/";
   public static final String VERSION = "9.3.0";
   public static final String IG_SIG_KEY = "YOUR_IG_SIG_KEY";
   public static final int SIG_KEY_VERSION = 4;

}
