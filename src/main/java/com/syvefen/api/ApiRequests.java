/*
 * Static request methods, each of which starts one remote call and reports its outcome to a
 * ResultCallback. All of them except getMediaByShortcode call a PrivateApi operation with an
 * anonymous ApiCallback. Its onSuccess forwards to deliver, which either passes the response
 * through or extracts one field from it. ApiCallback.onFailure maps failures to LOGIN_REQUIRED or
 * UNKNOWN. getMediaByShortcode uses the Retrofit page service instead and, on success, chains into
 * getMedia with the same callback.
 */
package com.syvefen.api;

import api.PrivateApiCallback;
import api.PrivateApiError;
import api.model.CommentResponse;
import api.model.CommentsResponse;
import api.model.FriendshipStatus;
import api.model.Media;
import api.model.MediaResponse;
import api.model.Story;
import api.model.Tag;
import api.model.TagsResponse;
import api.model.User;
import api.model.UserResponse;
import api.model.UsersResponse;

import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ApiRequests {
    /**
     * Handles only the failure side. The field is typed ResultCallback<?> so it can call onError
     * for any result type; each anonymous subclass calls onResult through the typed callback
     * captured from its enclosing method.
     */
    abstract static class ApiCallback<T> implements PrivateApiCallback<T> {
        private ResultCallback<?> callback;

        public ApiCallback(ResultCallback<?> callback) {
            this.callback = callback;
        }

        @Override
        public void onFailure(PrivateApiError error) {
            // Only LOGIN_REQUIRED keeps its own ErrorType; any other PrivateApiError is reported
            // as UNKNOWN.
            if (error == PrivateApiError.LOGIN_REQUIRED) {
                callback.onError(ErrorType.LOGIN_REQUIRED);
            } else {
                callback.onError(ErrorType.UNKNOWN);
            }
        }
    }

    /**
     * Delivers only the users list from UsersResponse, so callers never see the wrapper.
     */
    public static void searchUsers(String query, final ResultCallback<List<User>> callback) {
        ApiClient.getPrivateApi().searchUsers(query, new ApiCallback<UsersResponse>(callback) {
            @Override
            public void onSuccess(UsersResponse object) {
                deliver(object);
            }

            public void deliver(UsersResponse object) {
                callback.onResult(object.users);
            }
        });
    }

    /**
     * Tag matches are taken from the response's results field, not passed as the whole
     * TagsResponse.
     */
    public static void searchTags(String tag, final ResultCallback<List<Tag>> callback) {
        ApiClient.getPrivateApi().searchTags(tag, new ApiCallback<TagsResponse>(callback) {
            @Override
            public void onSuccess(TagsResponse object) {
                deliver(object);
            }

            public void deliver(TagsResponse object) {
                callback.onResult(object.results);
            }
        });
    }

    /**
     * This feed and the other MediaResponse feeds below pass the response through unchanged,
     * leaving its fields to the caller; pageId is forwarded exactly as given.
     */
    public static void getTimeline(String pageId, final ResultCallback<MediaResponse> callback) {
        ApiClient.getPrivateApi().timeline(pageId, new ApiCallback<MediaResponse>(callback) {
            @Override
            public void onSuccess(MediaResponse object) {
                deliver(object);
            }

            public void deliver(MediaResponse object) {
                callback.onResult(object);
            }
        });
    }

    /**
     * The user id and page id are forwarded together; the result is the same MediaResponse shape
     * as the other feeds.
     */
    public static void getUserFeed(final String userId, String pageId, final ResultCallback<MediaResponse> callback) {
        ApiClient.getPrivateApi().userFeed(userId, pageId, new ApiCallback<MediaResponse>(callback) {
            @Override
            public void onSuccess(MediaResponse object) {
                deliver(object);
            }

            public void deliver(MediaResponse object) {
                callback.onResult(object);
            }

        });
    }

    public static void getLikedMedia(String pageId, final ResultCallback<MediaResponse> callback) {
        ApiClient.getPrivateApi().liked(pageId, new ApiCallback<MediaResponse>(callback) {
            @Override
            public void onSuccess(MediaResponse object) {
                deliver(object);
            }

            public void deliver(MediaResponse object) {
                callback.onResult(object);
            }
        });
    }

    public static void getTagMedia(final String tag, String pageId, final ResultCallback<MediaResponse> callback) {
        ApiClient.getPrivateApi().tag(tag, pageId, new ApiCallback<MediaResponse>(callback) {
            @Override
            public void onSuccess(MediaResponse object) {
                deliver(object);
            }

            public void deliver(MediaResponse object) {
                callback.onResult(object);
            }
        });
    }

    /**
     * Location feeds take a numeric id, unlike the string ids used for users and tags.
     */
    public static void getLocationMedia(long locationId, String pageId, final ResultCallback<MediaResponse> callback) {
        ApiClient.getPrivateApi().location(locationId, pageId, new ApiCallback<MediaResponse>(callback) {
            @Override
            public void onSuccess(MediaResponse object) {
                deliver(object);
            }

            public void deliver(MediaResponse object) {
                callback.onResult(object);
            }
        });
    }

    public static void getPopularMedia(String pageId, final ResultCallback<MediaResponse> callback) {
        ApiClient.getPrivateApi().popular(pageId, new ApiCallback<MediaResponse>(callback) {
            @Override
            public void onSuccess(MediaResponse object) {
                deliver(object);
            }

            public void deliver(MediaResponse object) {
                callback.onResult(object);
            }
        });
    }

    /**
     * The comments for the given id arrive as the whole CommentsResponse.
     */
    public static void getComments(String id, final ResultCallback<CommentsResponse> callback) {
        ApiClient.getPrivateApi().comments(id, new ApiCallback<CommentsResponse>(callback) {
            @Override
            public void onSuccess(CommentsResponse object) {
                deliver(object);
            }

            public void deliver(CommentsResponse object) {
                callback.onResult(object);
            }
        });
    }

    /**
     * Takes no id and passes the whole UserResponse, whereas getUser unwraps its user field.
     */
    public static void getProfile(final ResultCallback<UserResponse> callback) {
        ApiClient.getPrivateApi().getProfileData(new ApiCallback<UserResponse>(callback) {

            @Override
            public void onSuccess(UserResponse object) {
                deliver(object);
            }

            public void deliver(UserResponse object) {
                callback.onResult(object);
            }

        });
    }

    /**
     * Delivers just the user field of the UserResponse.
     */
    public static void getUser(final String id, final ResultCallback<User> callback) {
        ApiClient.getPrivateApi().user(id, new ApiCallback<UserResponse>(callback) {
            @Override
            public void onSuccess(UserResponse object) {
                deliver(object);
            }

            public void deliver(UserResponse object) {
                callback.onResult(object.user);
            }
        });
    }

    /**
     * Resolves a username by running a user search and taking the first result whose username
     * equals the query exactly, using case-sensitive String.equals. Example: for "anna" with
     * results "anna_b" then "anna", the second is delivered. A search that succeeds without an
     * exact match ends in NOT_FOUND.
     */
    public static void findUserByUsername(final String username, final ResultCallback<User> callback) {
        ApiClient.getPrivateApi().searchUsers(username, new ApiCallback<UsersResponse>(callback) {
            @Override
            public void onSuccess(UsersResponse object) {
                deliver(object);
            }

            public void deliver(UsersResponse object) {
                for (User user : object.users) {
                    if (user.username.equals(username)) {
                        callback.onResult(user);
                        return;
                    }
                }
                callback.onError(ErrorType.NOT_FOUND);
            }
        });
    }

    /**
     * The success type is Void, whose only value is null, so onResult serves purely as a
     * completion signal; unlikeMedia works the same way.
     */
    public static void likeMedia(String id, final ResultCallback<Void> callback) {
        ApiClient.getPrivateApi().like(id, new ApiCallback<Void>(callback) {
            @Override
            public void onSuccess(Void object) {
                deliver(object);
            }

            public void deliver(Void object) {
                callback.onResult(object);
            }
        });
    }

    public static void unlikeMedia(String id, final ResultCallback<Void> callback) {
        ApiClient.getPrivateApi().unlike(id, new ApiCallback<Void>(callback) {
            @Override
            public void onSuccess(Void object) {
                deliver(object);
            }

            public void deliver(Void object) {
                callback.onResult(object);
            }
        });
    }

    /**
     * Passes the whole UsersResponse of likers, unlike searchUsers, which unwraps the list.
     */
    public static void getMediaLikers(String id, final ResultCallback<UsersResponse> callback) {
        ApiClient.getPrivateApi().mediaLikers(id, new ApiCallback<UsersResponse>(callback) {
            @Override
            public void onSuccess(UsersResponse object) {
                deliver(object);
            }

            public void deliver(UsersResponse object) {
                callback.onResult(object);
            }
        });
    }

    /**
     * getFriendship, followUser and unfollowUser each deliver the FriendshipStatus object from the
     * response unchanged.
     */
    public static void getFriendship(long userId, final ResultCallback<FriendshipStatus> callback) {
        ApiClient.getPrivateApi().userFriendship(userId, new ApiCallback<FriendshipStatus>(callback) {
            @Override
            public void onSuccess(FriendshipStatus object) {
                deliver(object);
            }

            public void deliver(FriendshipStatus object) {
                callback.onResult(object);
            }
        });
    }

    public static void followUser(long userId, final ResultCallback<FriendshipStatus> callback) {
        ApiClient.getPrivateApi().follow(userId, new ApiCallback<FriendshipStatus>(callback) {

            @Override
            public void onSuccess(FriendshipStatus object) {
                deliver(object);
            }

            public void deliver(FriendshipStatus object) {
                callback.onResult(object);
            }
        });
    }

    public static void unfollowUser(long userId, final ResultCallback<FriendshipStatus> callback) {
        ApiClient.getPrivateApi().unfollow(userId, new ApiCallback<FriendshipStatus>(callback) {

            @Override
            public void onSuccess(FriendshipStatus object) {
                deliver(object);
            }

            public void deliver(FriendshipStatus object) {
                callback.onResult(object);
            }
        });
    }

    /**
     * Fetches by media id and delivers the first element of items. A null or empty items list is
     * reported as NOT_FOUND instead of a result.
     */
    public static void getMedia(String mediaId, final ResultCallback<Media> callback) {
        ApiClient.getPrivateApi().media(mediaId, new ApiCallback<MediaResponse>(callback) {
            @Override
            public void onSuccess(MediaResponse object) {
                deliver(object);
            }

            public void deliver(MediaResponse object) {
                if (object.items == null || object.items.isEmpty()) {
                    callback.onError(ErrorType.NOT_FOUND);
                    return;
                }
                callback.onResult(object.items.get(0));
            }
        });
    }

    /**
     * Two-step lookup. The page service turns the shortcode into a media id, and getMedia then
     * fetches the media, reporting to the same callback. A non-2xx response or a body without
     * media gives NOT_FOUND; a failed call gives UNKNOWN.
     */
    public static void getMediaByShortcode(String shortcode, final ResultCallback<Media> callback) {
        ApiClient.createPageService().getMediaPage(shortcode).enqueue(new Callback<PageDataService.PageData>() {
            @Override
            public void onResponse(Call<PageDataService.PageData> call, Response<PageDataService.PageData> response) {
                if (response.isSuccessful() && response.body().media != null) {
                    getMedia(response.body().media.mediaId, callback);
                } else {
                    callback.onError(ErrorType.NOT_FOUND);
                }
            }

            @Override
            public void onFailure(Call<PageDataService.PageData> call, Throwable t) {
                callback.onError(ErrorType.UNKNOWN);
            }
        });
    }

    /**
     * addComment and deleteComment both pass the CommentResponse through unchanged.
     */
    public static void addComment(String mediaId, String comment, final ResultCallback<CommentResponse> callback) {
        ApiClient.getPrivateApi().comment(mediaId, comment, new ApiCallback<CommentResponse>(callback) {
            @Override
            public void onSuccess(CommentResponse object) {
                deliver(object);
            }

            public void deliver(CommentResponse object) {
                callback.onResult(object);
            }
        });
    }

    public static void deleteComment(String mediaId, String commentId, final ResultCallback<CommentResponse> callback) {
        ApiClient.getPrivateApi().deleteComment(mediaId, commentId, new ApiCallback<CommentResponse>(callback) {
            @Override
            public void onSuccess(CommentResponse object) {
                deliver(object);
            }

            public void deliver(CommentResponse object) {
                callback.onResult(object);
            }
        });
    }

    /**
     * getFollowings and getFollowers are paged by pageId and deliver the whole UsersResponse.
     */
    public static void getFollowings(long userId, String pageId, final ResultCallback<UsersResponse> callback) {
        ApiClient.getPrivateApi().userFollowings(userId, pageId, new ApiCallback<UsersResponse>(callback) {
            @Override
            public void onSuccess(UsersResponse object) {
                deliver(object);
            }

            public void deliver(UsersResponse object) {
                callback.onResult(object);
            }
        });
    }

    public static void getFollowers(long userId, String pageId, final ResultCallback<UsersResponse> callback) {
        ApiClient.getPrivateApi().userFollowers(userId, pageId, new ApiCallback<UsersResponse>(callback) {
            @Override
            public void onSuccess(UsersResponse object) {
                deliver(object);
            }

            public void deliver(UsersResponse object) {
                callback.onResult(object);
            }
        });
    }

    /**
     * A null list is delivered as the immutable Collections.emptyList(), so callers can iterate
     * the result without a null check.
     */
    public static void getNews(final ResultCallback<List<Story>> callback) {
        ApiClient.getPrivateApi().news(new ApiCallback<List<Story>>(callback) {
            @Override
            public void onSuccess(List<Story> object) {
                deliver(object);
            }

            public void deliver(List<Story> object) {
                if (object == null) {
                    callback.onResult(Collections.<Story>emptyList());
                } else {
                    callback.onResult(object);
                }
            }
        });
    }
}
