/*
 * Keeps session state in the app's default SharedPreferences: login flag, user id, CSRF cookie, a
 * merged cookie list and a device UUID. with(Context) hands out one shared Store and rebinds its
 * context, and every accessor reads preferences through that context. Cookies go through a plain
 * Gson as JSON, and all writes use apply(), so they return before the data reaches disk.
 */
package api.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.Cookie;

public class Store {

   private static final String KEY_CSFRTOKEN = "csrftoken";
   private static final String KEY_LOGGED_IN = "logged_in";
   private static final String KEY_USER_ID = "user_id";
   private static final String KEY_COOKIES = "cookies";
   private static final String KEY_UUID = "uuid";

   /**
    * The context is replaced on every with() call, so reads and writes go through whichever
    * context was passed most recently.
    */
   private Context context;
   private static Store instance;

   private Store() {
   }

   /**
    * Creates the shared instance on the first call; later calls return the same object with its
    * context swapped.
    */
   public static Store with(Context context) {
      if (instance == null) {
         instance = new Store();
      }
      instance.context = context;
      return instance;
   }

   public void setLoggedIn(boolean loggedIn) {
      // apply() updates the in-memory map at once, so an isLoggedIn() right after sees the new
      // value even before the disk write ends.
      getPreferences().edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
   }

   public boolean isLoggedIn() {
      return getPreferences().getBoolean(KEY_LOGGED_IN, false);
   }

   public void putCsrftoken(Cookie cookie) {
      // A default Gson is used, not GsonProvider, so the Cookie's own field names are kept in the
      // stored JSON.
      getPreferences().edit().putString(KEY_CSFRTOKEN, new Gson().toJson(cookie)).apply();
   }

   public Cookie getCsfrtoken() {
      String json = getPreferences().getString(KEY_CSFRTOKEN, null);
      // Returns null when no token was ever stored or clearSession() removed it.
      return json != null ? new Gson().fromJson(json, Cookie.class) : null;
   }

   /**
    * Merges by cookie name: a saved cookie with the same name is replaced in place, and new names
    * are appended. For example, saved [a=1, b=2] merged with [b=3, c=4] gives [a=1, b=3, c=4].
    * Only the name is compared, not domain or path, and a repeated name in the input list means
    * the later one wins.
    */
   public void addCookies(List<Cookie> cookies) {
      List<Cookie> savedCookes = getCookies();
      if (savedCookes == null) {
         savedCookes = new ArrayList<>();
      }
      for (Cookie cookie : cookies) {
         boolean alreadyExist = false;
         for (int i = 0; i < savedCookes.size(); i++) {
            Cookie savedCookie = savedCookes.get(i);
            if (savedCookie.name().equals(cookie.name())) {
               savedCookes.set(i, cookie);
               alreadyExist = true;
               break;
            }
         }
         if (!alreadyExist) {
            savedCookes.add(cookie);
         }
      }
      // The whole merged list is written back each time, replacing the earlier JSON.
      getPreferences().edit().putString(KEY_COOKIES, new Gson().toJson(savedCookes)).apply();
   }

   public List<Cookie> getCookies() {
      String json = getPreferences().getString(KEY_COOKIES, null);
      // Returns null rather than an empty list when nothing is saved; addCookies relies on
      // checking for that.
      return json != null ? new Gson().<List<Cookie>>fromJson(json, new TypeToken<List<Cookie>>() {
      }.getType()) : null;
   }

   public void setUserId(Long userId) {
      // userId must not be null, because putLong unboxes it and unboxing null throws a
      // NullPointerException.
      getPreferences().edit().putLong(KEY_USER_ID, userId).apply();
   }

   public Long getUserId() {
      // Returns 0 when no id is stored, never null, so callers test for 0 to detect a missing
      // user.
      return getPreferences().getLong(KEY_USER_ID, 0);
   }

   /**
    * Made on first use and kept from then on; logging out keeps it.
    */
   public String getUuid() {
      String uuid = getPreferences().getString(KEY_UUID, null);
      if (uuid == null) {
         // A random UUID is generated only when none is stored yet.
         uuid = UUID.randomUUID().toString();
         // Saving it at once means every later call returns this same value.
         getPreferences().edit().putString(KEY_UUID, uuid).apply();
      }
      return uuid;
   }

   /**
    * Forgets the logged-in state, user id, cookies and token.
    */
   public void clearSession() {
      getPreferences().edit().remove(KEY_LOGGED_IN).remove(KEY_USER_ID).remove(KEY_COOKIES)
            .remove(KEY_CSFRTOKEN).apply();
   }

   private SharedPreferences getPreferences() {
      // Depends on with() having set a context; the private constructor ensures Store instances
      // only come from there.
      return PreferenceManager.getDefaultSharedPreferences(context);
   }

}
