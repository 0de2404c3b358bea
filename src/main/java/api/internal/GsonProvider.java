/*
 * Builds the Gson used for this API's JSON: camelCase fields map to snake_case keys, and HTML
 * characters are left unescaped.
 */
package api.internal;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonProvider {

   /**
    * Returns a fresh instance on every call; nothing is cached, so callers that parse often should
    * keep the result.
    */
   public static Gson get() {
      return new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping()
            .create();
   }

}
