/*
 * Declares the remote endpoints as a Retrofit interface; each method returns an unexecuted Call
 * that the caller runs synchronously or asynchronously. Paths are relative, so they resolve under
 * Constants.API_URL, which ends in a slash. Feed and list endpoints page by passing the previous
 * Response.nextMaxId as max_id, and a null max_id is left out of the URL, which asks for the first
 * page. Write endpoints send form fields: the key version from Constants.SIG_KEY_VERSION and a
 * signed_body that the caller must build beforehand.
 */
package api.internal;

import api.model.CommentResponse;
import api.model.CommentsResponse;
import api.model.FriendshipResponse;
import api.model.FriendshipStatus;
import api.model.LoginResponse;
import api.model.MediaResponse;
import api.model.NewsResponse;
import api.model.Response;
import api.model.TagsResponse;
import api.model.UserResponse;
import api.model.UsersResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface PrivateService {

   /**
    * The user id is substituted into the path and URL-encoded by Retrofit.
    */
   @GET("users/{user-id}/info/")
   Call<UserResponse> getUsernameInfo(
         @Path("user-id") String userId);

   /**
    * The edit=true query sits in the fixed path, and the signed form fields go in the body.
    */
   @FormUrlEncoded
   @POST("accounts/current_user/?edit=true")
   Call<UserResponse> getProfileData(
         @Field("ig_sig_key_version") int sigKey,
         @Field("signed_body") String signature);

   /**
    * The fixed ranked_content flag stays in the path, and Retrofit appends max_id and rank_token
    * after it.
    */
   @GET("feed/user/{user-id}/?ranked_content=true")
   Call<MediaResponse> getUserFeed(
         @Path("user-id") String userId,
         @Query("max_id") String maxId,
         @Query("rank_token") String rankToken);

   /**
    * The user id is a long here and a String in getUserFeed; callers must pass the matching type.
    */
   @GET("friendships/{user-id}/followers/")
   Call<UsersResponse> getUserFollowers(
         @Path("user-id") long userId,
         @Query("max_id") String maxId,
         @Query("ig_sig_key_version") int sigKey);

   @GET("friendships/{user-id}/following/")
   Call<UsersResponse> getUserFollowings(
         @Path("user-id") long userId,
         @Query("max_id") String maxId,
         @Query("ig_sig_key_version") int sigKey);

   /**
    * This returns FriendshipStatus directly rather than a Response subclass, so status and paging
    * fields are not available.
    */
   @FormUrlEncoded
   @POST("friendships/show/{user-id}/")
   Call<FriendshipStatus> userFriendship(
         @Path("user-id") String userId,
         @Field("signed_body") String signature);

   /**
    * The key version is fixed at 4 in the path here, the same value as Constants.SIG_KEY_VERSION,
    * so no sigKey parameter is taken.
    */
   @GET("users/search/?ig_sig_key_version=4&is_typeahead=true")
   Call<UsersResponse> searchUsers(
         @Query("q") String query,
         @Query("rank_token") String rankToken);

   @GET("tags/search/?is_typeahead=true")
   Call<TagsResponse> searchTags(
         @Query("q") String query,
         @Query("rank_token") String rankToken);

   /**
    * The location id is a numeric path segment; pass nextMaxId from the previous MediaResponse as
    * maxId to get later pages.
    */
   @GET("feed/location/{location-id}/?ranked_content=true")
   Call<MediaResponse> getLocationFeed(
         @Path("location-id") long locationId,
         @Query("max_id") String maxId,
         @Query("rank_token") String rankToken);

   @GET("feed/timeline/?ranked_content=true")
   Call<MediaResponse> getTimeline(
         @Query("max_id") String maxId,
         @Query("rank_token") String rankToken);

   @GET("feed/popular/?people_teaser_supported=1&ranked_content=true")
   Call<MediaResponse> getPopularFeed(
         @Query("max_id") String maxId,
         @Query("rank_token") String rankToken);

   /**
    * follow and unfollow share the same form shape and both return the resulting
    * FriendshipResponse.friendshipStatus.
    */
   @FormUrlEncoded
   @POST("friendships/create/{user-id}/")
   Call<FriendshipResponse> follow(
         @Path("user-id") String userId,
         @Field("ig_sig_key_version") int sigKey,
         @Field("signed_body") String signature);

   @FormUrlEncoded
   @POST("friendships/destroy/{user-id}/")
   Call<FriendshipResponse> unfollow(
         @Path("user-id") String userId,
         @Field("ig_sig_key_version") int sigKey,
         @Field("signed_body") String signature);

   @GET("media/{media-id}/likers/")
   Call<UsersResponse> getMediaLikers(
         @Path("media-id") String mediaId);

   @GET("media/{media-id}/comments")
   Call<CommentsResponse> getMediaComments(
         @Path("media-id") String mediaId);

   /**
    * This is a POST with a signed body, unlike the other media lookups, which are plain GETs.
    */
   @FormUrlEncoded
   @POST("media/{media-id}/info/")
   Call<MediaResponse> mediaInfo(
         @Path("media-id") String mediaId,
         @Field("ig_sig_key_version") int sigKey,
         @Field("signed_body") String signature);

   @FormUrlEncoded
   @POST("media/{media-id}/like/")
   Call<Response> like(
         @Path("media-id") String mediaId,
         @Field("ig_sig_key_version") int sigKey,
         @Field("signed_body") String signature);

   @FormUrlEncoded
   @POST("media/{media-id}/unlike/")
   Call<Response> unlike(
         @Path("media-id") String mediaId,
         @Field("ig_sig_key_version") int sigKey,
         @Field("signed_body") String signature);

   @FormUrlEncoded
   @POST("media/{media-id}/comment/")
   Call<CommentResponse> comment(
         @Path("media-id") String mediaId,
         @Field("ig_sig_key_version") int sigKey,
         @Field("signed_body") String signature);

   /**
    * Both the media id and the comment id are path segments, and both are needed to address the
    * comment.
    */
   @FormUrlEncoded
   @POST("media/{media-id}/comment/{comment-id}/delete/")
   Call<CommentResponse> deleteComment(
         @Path("media-id") String mediaId,
         @Path("comment-id") String commentId,
         @Field("ig_sig_key_version") int sigKey,
         @Field("signed_body") String signature);

   /**
    * The tag name goes into the path and is URL-encoded, so a name with reserved characters still
    * forms a valid segment.
    */
   @GET("feed/tag/{tag-name}/?ranked_content=true")
   Call<MediaResponse> tagFeed(
         @Path("tag-name") String tagName,
         @Query("max_id") String maxId,
         @Query("rank_token") String rankToken);

   /**
    * The login payload goes only inside signed_body; LoginResponse.loggedInUser holds the account
    * when the call succeeds.
    */
   @FormUrlEncoded
   @POST("accounts/login/")
   Call<LoginResponse> login(
         @Field("ig_sig_key_version") int sigKey,
         @Field("signed_body") String signature);

   @GET("news/?")
   Call<NewsResponse> getFollowingRecentActivity();

   /**
    * This takes no rank_token, unlike the other paged feeds; only max_id controls paging.
    */
   @GET("feed/liked/")
   Call<MediaResponse> getLikedMedia(
         @Query("max_id") String maxId);

   /**
    * The Void type means the response body is never converted; the guid travels as a query
    * parameter.
    */
   @GET("si/fetch_headers/?challenge_type=signup")
   Call<Void> fetchHeaders(@Query("guid") String uuid);
}
