/*
 * Exercises the request layer against a test server that is reset before each test: logout,
 * timeline paging, liking, commenting, following and the body signature. Each request gets a
 * Result, which records the reply and lets the test idle until it arrives, so asynchronous calls
 * read as sequential steps. Tests that change server state undo the change within the same test.
 */
package api;

import android.app.Application;

import api.internal.Constants;
import api.internal.SignatureData;
import api.model.Comment;
import api.model.CommentResponse;
import api.model.CommentsResponse;
import api.model.FriendshipStatus;
import api.model.LoginResponse;
import api.model.Media;
import api.model.MediaResponse;

import com.syvefen.TestSupport;
import com.syvefen.api.ApiRequests;
import com.syvefen.api.ErrorType;
import com.syvefen.api.ResultCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrivateApiTest {

   private Application app;

   @Before
   public void setUp() {
      TestSupport.freshServer();
      app = RuntimeEnvironment.getApplication();
   }

   @Test
   public void afterLogoutARequestReportsLoginRequired() {
      logIn("alice", "wonderland1");
      PrivateApi.with(app).logout();

      Result<MediaResponse> page = new Result<>();
      // A null max id asks for the first page.
      ApiRequests.getTimeline(null, page);

      // awaitError does not fail on success, so this assertion is what proves the request was
      // refused.
      assertEquals(ErrorType.LOGIN_REQUIRED, page.awaitError());
      assertFalse(PrivateApi.with(app).isLoggedIn());
   }

   @Test
   public void timelineGivesAPageAndTheNext() {
      logIn("alice", "wonderland1");

      Result<MediaResponse> first = new Result<>();
      ApiRequests.getTimeline(null, first);
      MediaResponse page1 = first.await();
      assertFalse(page1.items.isEmpty());
      // nextMaxId from one page is the cursor for the next, and the two pages must share no
      // medium.
      assertNotNull(page1.nextMaxId);

      Result<MediaResponse> second = new Result<>();
      ApiRequests.getTimeline(page1.nextMaxId, second);
      MediaResponse page2 = second.await();
      assertFalse(page2.items.isEmpty());
      for (Media media : page2.items) {
         assertFalse(page1.items.contains(media));
      }
   }

   @Test
   public void likeThenUnlikeChangesTheCount() {
      logIn("alice", "wonderland1");
      Media media = firstOwnMedia();
      assertFalse(media.hasLiked);

      Result<Void> like = new Result<>();
      ApiRequests.likeMedia(media.id, like);
      like.await();
      Result<Media> liked = new Result<>();
      ApiRequests.getMedia(media.id, liked);
      // Checked with a fresh getMedia, because the like reply carries no body.
      assertEquals(media.likeCount + 1, liked.await().likeCount);

      Result<Void> unlike = new Result<>();
      ApiRequests.unlikeMedia(media.id, unlike);
      unlike.await();
      Result<Media> unliked = new Result<>();
      ApiRequests.getMedia(media.id, unliked);
      assertEquals(media.likeCount, unliked.await().likeCount);
   }

   @Test
   public void commentIsAddedThenDeleted() {
      logIn("alice", "wonderland1");
      Media media = firstOwnMedia();

      Result<CommentResponse> added = new Result<>();
      ApiRequests.addComment(media.id, "Hello from the garden", added);
      Comment comment = added.await().comment;
      // Ids are padded with spaces on both sides, so pk 4 does not match inside 14 or 41.
      assertTrue(commentIds(media.id).contains(" " + comment.pk + " "));

      Result<CommentResponse> deleted = new Result<>();
      ApiRequests.deleteComment(media.id, String.valueOf(comment.pk), deleted);
      deleted.await();
      assertFalse(commentIds(media.id).contains(" " + comment.pk + " "));
   }

   @Test
   public void unfollowThenFollow() {
      logIn("alice", "wonderland1");

      Result<FriendshipStatus> unfollowed = new Result<>();
      ApiRequests.unfollowUser(2, unfollowed);
      // Each change is checked twice: once in the reply and again in a separate getFriendship
      // read.
      assertFalse(unfollowed.await().following);
      Result<FriendshipStatus> after = new Result<>();
      ApiRequests.getFriendship(2, after);
      assertFalse(after.await().following);

      Result<FriendshipStatus> followed = new Result<>();
      ApiRequests.followUser(2, followed);
      assertTrue(followed.await().following);
      Result<FriendshipStatus> again = new Result<>();
      ApiRequests.getFriendship(2, again);
      assertTrue(again.await().following);
   }

   @Test
   public void signedBodyIsHmacHexDotJson() throws Exception {
      SignatureData data = new SignatureData();
      data.phoneId = "p-1";
      data._csrftoken = "token";

      String signed = PrivateApi.sign(data);

      // The signed body is the hex digest, a dot and then the JSON; everything after the first dot
      // is the JSON that was signed.
      String json = signed.substring(signed.indexOf('.') + 1);
      assertTrue(json, json.startsWith("{") && json.contains("\"phone_id\":\"p-1\""));
      // The expected digest is recomputed as HMAC-SHA256 over the UTF-8 JSON with the signing key,
      // written as two lowercase hex digits per byte, so the 32-byte digest gives 64 characters.
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(Constants.IG_SIG_KEY.getBytes("UTF-8"), "HmacSHA256"));
      StringBuilder hex = new StringBuilder();
      for (byte b : mac.doFinal(json.getBytes("UTF-8"))) {
         hex.append(String.format("%02x", b));
      }
      assertEquals(hex + "." + json, signed);
   }

   private void logIn(String username, String password) {
      Result<LoginResponse> login = new Result<>();
      PrivateApi.with(app).login(username, password, login);
      login.await();
   }

   private Media firstOwnMedia() {
      Result<MediaResponse> feed = new Result<>();
      // Feed of user "1", the id a login as alice stores, so its first item is a medium alice
      // owns.
      ApiRequests.getUserFeed("1", null, feed);
      return feed.await().items.get(0);
   }

   private String commentIds(String mediaId) {
      Result<CommentsResponse> comments = new Result<>();
      ApiRequests.getComments(mediaId, comments);
      // Starts with a space so that the first id is padded too.
      StringBuilder ids = new StringBuilder(" ");
      for (Comment comment : comments.await().comments) {
         ids.append(comment.pk).append(' ');
      }
      return ids.toString();
   }

   /**
    * Both callback kinds, so a test can wait on ApiRequests and on PrivateApi alike.
    */
   private static class Result<T> implements ResultCallback<T>, PrivateApiCallback<T> {
      /**
       * done is set by either kind of reply; value stays null on an error, and error stays null on
       * success.
       */
      private boolean done;
      private T value;
      /**
       * Typed Object because the two callback kinds report errors as ErrorType or as
       * PrivateApiError.
       */
      private Object error;

      @Override
      public void onResult(T result) {
         value = result;
         done = true;
      }

      @Override
      public void onError(ErrorType error) {
         this.error = error;
         done = true;
      }

      @Override
      public void onSuccess(T object) {
         onResult(object);
      }

      @Override
      public void onFailure(PrivateApiError error) {
         this.error = error;
         done = true;
      }

      T await() {
         // Fails the test if any error arrived, so await returns only after a success, and the
         // value may still be null for Void replies.
         assertEquals(null, awaitError());
         return value;
      }

      Object awaitError() {
         // Runs pending work for up to 500 rounds and stops as soon as a reply has come.
         for (int i = 0; i < 500 && !done; i++) {
            TestSupport.idle();
         }
         // After 500 rounds without a reply, the test fails with "no reply" instead of hanging.
         assertTrue("no reply", done);
         return error;
      }
   }
}
