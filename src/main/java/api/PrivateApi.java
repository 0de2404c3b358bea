/*
 * A client for the remote service, built on Retrofit and OkHttp. A single lazily created instance
 * owns the service interface and a call adapter that turns each plain Call into a PrivateCall,
 * whose callback receives mapped errors. Session state lives in Store, reached through whichever
 * context the latest with() supplied; the cookie jar saves every response's cookies there and
 * replays them on each request. Most write requests build a SignatureData from the stored
 * csrftoken, user id and uuid, sign it, and send it with the signature key version. The user id
 * read by sessionData and rankToken is stored by a successful login.
 */
package api;

import android.content.Context;
import android.content.Intent;

import api.internal.Constants;
import api.internal.GsonProvider;
import api.internal.PrivateCall;
import api.internal.PrivateCallAdapterFactory;
import api.internal.PrivateService;
import api.internal.SignatureData;
import api.internal.Store;
import api.model.CommentResponse;
import api.model.CommentsResponse;
import api.model.FriendshipResponse;
import api.model.FriendshipStatus;
import api.model.LoginResponse;
import api.model.MediaResponse;
import api.model.NewsResponse;
import api.model.Response;
import api.model.Story;
import api.model.TagsResponse;
import api.model.UserResponse;
import api.model.UsersResponse;

import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One instance per process, like Store: each with() call replaces the stored context. Requests run
 * asynchronously and their callbacks run on the main thread. The session (cookies, token, user id)
 * is kept in Store.
 */
public class PrivateApi {

   /**
    * Lets a caller wait for a login started elsewhere. It is called at most once per
    * setLoggedInCallback, after the next successful login.
    */
   public interface LoggedInCallback {
      void onLoggedIn();
   }

   /**
    * Created by the first with() call and reused by every later one.
    */
   private static PrivateApi instance;
   private static boolean debuggable;

   /**
    * Replaced on every with() call; store() and login() use whichever context was set last.
    */
   private Context context;
   private LoggedInCallback loggedInCallback;
   private final PrivateService service;
   private final CallAdapter<?> callAdapter;

   /**
    * Private, so the instance comes only from with(); one client, one Retrofit and one service are
    * then shared by all requests.
    */
   private PrivateApi() {
      OkHttpClient client = new OkHttpClient.Builder()
            .cookieJar(new CookieJar() {
               @Override
               public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                  store().addCookies(cookies);
                  // Every cookie is handed to Store. The csrftoken cookie is also stored on its
                  // own so that csrftoken() can read its value later.
                  for (Cookie cookie : cookies) {
                     if (cookie.name().equals("csrftoken")) {
                        store().putCsrftoken(cookie);
                     }
                  }
               }

               @Override
               public List<Cookie> loadForRequest(HttpUrl url) {
                  List<Cookie> cookies = store().getCookies();
                  // Store may hold no cookies yet, for example before the first response. In that
                  // case an empty list is returned instead of null, because OkHttp expects a list.
                  return cookies != null ? cookies : new ArrayList<Cookie>();
               }
            })
            .build();
      Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(Constants.API_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(GsonProvider.get()))
            .addCallAdapterFactory(new PrivateCallAdapterFactory())
            .build();
      service = retrofit.create(PrivateService.class);
      // The service returns plain Calls; this adapter wraps them so errors arrive mapped.
      callAdapter = retrofit.callAdapter(new TypeToken<PrivateCall<Object>>() {
      }.getType(), new Annotation[0]);
   }

   public static PrivateApi with(Context context) {
      // The context is overwritten even when the instance already exists, so the most recent
      // caller's context is the one used for Store and for starting LoginActivity.
      if (instance == null) {
         instance = new PrivateApi();
      }
      instance.context = context;
      return instance;
   }

   public static void setDebuggable(boolean debuggable) {
      PrivateApi.debuggable = debuggable;
   }

   public static boolean isDebuggable() {
      return debuggable;
   }

   public PrivateService getService() {
      return service;
   }

   public boolean isLoggedIn() {
      return store().isLoggedIn();
   }

   public void setLoggedInCallback(LoggedInCallback loggedInCallback) {
      this.loggedInCallback = loggedInCallback;
   }

   /**
    * Opens the login screen. The context may be the application's, hence a new task.
    */
   public void login() {
      context.startActivity(new Intent(context, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
   }

   public void logout() {
      // Only the stored session is cleared; a LoggedInCallback set earlier stays waiting for the
      // next login.
      store().clearSession();
   }

   /**
    * Fetches the headers (the csrftoken cookie), then sends the signed login. On success the user
    * id and logged-in state are stored and the waiting LoggedInCallback runs once.
    */
   void login(final String username, final String password, final PrivateApiCallback<LoginResponse> callback) {
      final String uuid = store().getUuid();
      // This first request is sent only for the cookies in its response. The cookie jar stores
      // csrftoken, which onSuccess then reads back into the signed body.
      enqueue(service.fetchHeaders(uuid), new PrivateApiCallback<Void>() {
         @Override
         public void onSuccess(Void object) {
            SignatureData data = new SignatureData();
            data.phoneId = uuid;
            data._csrftoken = csrftoken();
            data.username = username;
            data.guid = uuid;
            // deviceId is "android-" followed by the first 16 characters of the uuid with its
            // dashes removed. For example, 0a1b2c3d-4e5f-6a7b-... gives android-0a1b2c3d4e5f6a7b.
            // substring throws if fewer than 16 characters remain.
            data.deviceId = "android-" + uuid.replace("-", "").substring(0, 16);
            data.password = password;
            data.loginAttemptCount = 0;
            enqueue(service.login(Constants.SIG_KEY_VERSION, sign(data)), new PrivateApiCallback<LoginResponse>() {
               @Override
               public void onSuccess(LoginResponse object) {
                  // The user id and the logged-in flag are stored before the caller's callback
                  // runs, so LoginActivity's finish and any request made from the callback already
                  // see the session.
                  store().setUserId(object.loggedInUser.pk);
                  store().setLoggedIn(true);
                  callback.onSuccess(object);
                  // The field is cleared before the waiting callback runs, so that callback fires
                  // only once, even if it registers a new callback or starts another login.
                  LoggedInCallback waiting = loggedInCallback;
                  loggedInCallback = null;
                  if (waiting != null) {
                     waiting.onLoggedIn();
                  }
               }

               @Override
               public void onFailure(PrivateApiError error) {
                  callback.onFailure(error);
               }
            });
         }

         @Override
         public void onFailure(PrivateApiError error) {
            callback.onFailure(error);
         }
      });
   }

   /**
    * The search, timeline, user, tag, location and popular feeds append rankToken(); the liked
    * feed and comments send none.
    */
   public void searchUsers(String query, PrivateApiCallback<UsersResponse> callback) {
      enqueue(service.searchUsers(query, rankToken()), callback);
   }

   public void searchTags(String query, PrivateApiCallback<TagsResponse> callback) {
      enqueue(service.searchTags(query, rankToken()), callback);
   }

   public void timeline(String maxId, PrivateApiCallback<MediaResponse> callback) {
      enqueue(service.getTimeline(maxId, rankToken()), callback);
   }

   public void userFeed(String userId, String maxId, PrivateApiCallback<MediaResponse> callback) {
      enqueue(service.getUserFeed(userId, maxId, rankToken()), callback);
   }

   public void liked(String maxId, PrivateApiCallback<MediaResponse> callback) {
      enqueue(service.getLikedMedia(maxId), callback);
   }

   public void tag(String tag, String maxId, PrivateApiCallback<MediaResponse> callback) {
      enqueue(service.tagFeed(tag, maxId, rankToken()), callback);
   }

   public void location(long locationId, String maxId, PrivateApiCallback<MediaResponse> callback) {
      enqueue(service.getLocationFeed(locationId, maxId, rankToken()), callback);
   }

   public void popular(String maxId, PrivateApiCallback<MediaResponse> callback) {
      enqueue(service.getPopularFeed(maxId, rankToken()), callback);
   }

   public void comments(String mediaId, PrivateApiCallback<CommentsResponse> callback) {
      enqueue(service.getMediaComments(mediaId), callback);
   }

   public void getProfileData(PrivateApiCallback<UserResponse> callback) {
      // The signed body here carries only the shared session fields.
      enqueue(service.getProfileData(Constants.SIG_KEY_VERSION, sign(sessionData())), callback);
   }

   public void user(String userId, PrivateApiCallback<UserResponse> callback) {
      enqueue(service.getUsernameInfo(userId), callback);
   }

   public void like(String mediaId, PrivateApiCallback<Void> callback) {
      SignatureData data = sessionData();
      data.mediaId = mediaId;
      // NoBody drops the reply, so the caller's onSuccess receives null.
      enqueue(service.like(mediaId, Constants.SIG_KEY_VERSION, sign(data)), new NoBody(callback));
   }

   public void unlike(String mediaId, PrivateApiCallback<Void> callback) {
      SignatureData data = sessionData();
      data.mediaId = mediaId;
      enqueue(service.unlike(mediaId, Constants.SIG_KEY_VERSION, sign(data)), new NoBody(callback));
   }

   public void mediaLikers(String mediaId, PrivateApiCallback<UsersResponse> callback) {
      enqueue(service.getMediaLikers(mediaId), callback);
   }

   public void userFriendship(long userId, PrivateApiCallback<FriendshipStatus> callback) {
      SignatureData data = sessionData();
      data.userId = String.valueOf(userId);
      // Unlike follow and unfollow, this lookup sends no signature key version, and the caller
      // receives the status straight from the service without the Friendship wrapper.
      enqueue(service.userFriendship(String.valueOf(userId), sign(data)), callback);
   }

   public void follow(long userId, PrivateApiCallback<FriendshipStatus> callback) {
      SignatureData data = sessionData();
      data.userId = String.valueOf(userId);
      // Friendship unwraps the reply to its friendshipStatus before calling back.
      enqueue(service.follow(String.valueOf(userId), Constants.SIG_KEY_VERSION, sign(data)), new Friendship(callback));
   }

   public void unfollow(long userId, PrivateApiCallback<FriendshipStatus> callback) {
      SignatureData data = sessionData();
      data.userId = String.valueOf(userId);
      enqueue(service.unfollow(String.valueOf(userId), Constants.SIG_KEY_VERSION, sign(data)), new Friendship(callback));
   }

   public void media(String mediaId, PrivateApiCallback<MediaResponse> callback) {
      SignatureData data = sessionData();
      data.mediaId = mediaId;
      enqueue(service.mediaInfo(mediaId, Constants.SIG_KEY_VERSION, sign(data)), callback);
   }

   public void comment(String mediaId, String text, PrivateApiCallback<CommentResponse> callback) {
      SignatureData data = sessionData();
      data.mediaId = mediaId;
      data.comment_text = text;
      enqueue(service.comment(mediaId, Constants.SIG_KEY_VERSION, sign(data)), callback);
   }

   public void deleteComment(String mediaId, String commentId, PrivateApiCallback<CommentResponse> callback) {
      SignatureData data = sessionData();
      data.mediaId = mediaId;
      // commentId goes only into the request path; the signed body carries the media id and the
      // session fields.
      enqueue(service.deleteComment(mediaId, commentId, Constants.SIG_KEY_VERSION, sign(data)), callback);
   }

   public void userFollowings(long userId, String maxId, PrivateApiCallback<UsersResponse> callback) {
      // Follower and following lists send the key version but no signed body.
      enqueue(service.getUserFollowings(userId, maxId, Constants.SIG_KEY_VERSION), callback);
   }

   public void userFollowers(long userId, String maxId, PrivateApiCallback<UsersResponse> callback) {
      enqueue(service.getUserFollowers(userId, maxId, Constants.SIG_KEY_VERSION), callback);
   }

   public void news(final PrivateApiCallback<List<Story>> callback) {
      // The reply is unwrapped to its story list; if the stories field is null, the caller
      // receives null.
      enqueue(service.getFollowingRecentActivity(), new PrivateApiCallback<NewsResponse>() {
         @Override
         public void onSuccess(NewsResponse object) {
            callback.onSuccess(object.stories);
         }

         @Override
         public void onFailure(PrivateApiError error) {
            callback.onFailure(error);
         }
      });
   }

   /**
    * HMAC-SHA256 of the JSON, keyed with IG_SIG_KEY, as lower-case hex, then a dot and the JSON.
    */
   static String sign(SignatureData data) {
      // The same JSON string is both hashed and appended to the result, so the signature covers
      // exactly the text that is sent.
      String json = GsonProvider.get().toJson(data);
      try {
         Mac mac = Mac.getInstance("HmacSHA256");
         mac.init(new SecretKeySpec(Constants.IG_SIG_KEY.getBytes("UTF-8"), "HmacSHA256"));
         StringBuilder hex = new StringBuilder();
         for (byte b : mac.doFinal(json.getBytes("UTF-8"))) {
            // The %02x format pads each byte to two hex digits: byte 0x0a gives "0a" and byte -1
            // gives "ff". The 32-byte MAC therefore becomes 64 characters.
            hex.append(String.format("%02x", b));
         }
         return hex + "." + json;
      } catch (GeneralSecurityException | UnsupportedEncodingException e) {
         // A missing algorithm or encoding is raised as an unchecked exception rather than
         // reported through a request callback.
         throw new IllegalStateException(e);
      }
   }

   /**
    * The adapter was obtained for PrivateCall<Object>, so the cast to PrivateCall<T> is unchecked.
    * It depends on the factory wrapping every call the same way, whatever its body type.
    */
   @SuppressWarnings("unchecked")
   private <T> void enqueue(Call<T> call, PrivateApiCallback<T> callback) {
      ((PrivateCall<T>) callAdapter.adapt(call)).enqueue(callback);
   }

   private SignatureData sessionData() {
      // These are the fields every signed request shares: the csrftoken from its cookie, and the
      // user id and uuid from Store. Each caller adds its own fields on top.
      SignatureData data = new SignatureData();
      data._csrftoken = csrftoken();
      data._uid = String.valueOf(store().getUserId());
      data._uuid = store().getUuid();
      return data;
   }

   private String csrftoken() {
      Cookie token = store().getCsfrtoken();
      // Returns null when no response has set a csrftoken yet, and _csrftoken is then null.
      return token != null ? token.value() : null;
   }

   private String rankToken() {
      // The rank token is the user id, an underscore and the uuid; user 42 with uuid ab-cd gives
      // "42_ab-cd".
      return store().getUserId() + "_" + store().getUuid();
   }

   private Store store() {
      // Store is looked up through the current context on each call rather than kept in a field,
      // so it always follows the latest with().
      return Store.with(context);
   }

   /**
    * like and unlike hand on no body, only the outcome.
    */
   private static class NoBody implements PrivateApiCallback<Response> {
      private final PrivateApiCallback<Void> callback;

      NoBody(PrivateApiCallback<Void> callback) {
         this.callback = callback;
      }

      @Override
      public void onSuccess(Response object) {
         // Success is reported as null, and the Response's contents are dropped.
         callback.onSuccess(null);
      }

      @Override
      public void onFailure(PrivateApiError error) {
         callback.onFailure(error);
      }
   }

   /**
    * follow and unfollow hand on the friendship status of the reply.
    */
   private static class Friendship implements PrivateApiCallback<FriendshipResponse> {
      private final PrivateApiCallback<FriendshipStatus> callback;

      Friendship(PrivateApiCallback<FriendshipStatus> callback) {
         this.callback = callback;
      }

      @Override
      public void onSuccess(FriendshipResponse object) {
         // Only friendshipStatus is passed on; the rest of the reply is dropped.
         callback.onSuccess(object.friendshipStatus);
      }

      @Override
      public void onFailure(PrivateApiError error) {
         callback.onFailure(error);
      }
   }
}
