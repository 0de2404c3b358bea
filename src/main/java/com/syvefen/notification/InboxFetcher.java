/*
 * Fetches the selected account's activity inbox over HTTP and hands the parsed items to a
 * callback. fetch starts a FetchTask, whose background step calls requestInbox. requestInbox uses
 * InboxRequester to send a GET that carries the account's cookie and CSRF token, then parses the
 * response text as an HTML Document. Back on the main thread the task reports an error when no
 * Document was produced; otherwise it passes the items from NotificationParser to onFetched.
 */
package com.syvefen.notification;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.syvefen.exception.AppException;
import com.syvefen.model.Account;
import com.syvefen.notification.inbox.NotificationItem;
import com.syvefen.notification.inbox.NotificationParser;
import com.syvefen.util.AccountStore;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class InboxFetcher {
    private static final String TAG = InboxFetcher.class.getSimpleName();
    private Context context;

    public interface FetchCallback {
        void onError();
        void onFetched(List<NotificationItem> items);
    }

    public InboxFetcher(Context context) {
        this.context = context;
    }

    public void fetch(FetchCallback callback) {
        // This returns at once. The callback runs later on the main thread, where AsyncTask
        // delivers onPostExecute.
        new FetchTask(callback).execute();
    }

    private Document requestInbox() {
        Document doc = null;
        String html = null;
        try {
            InboxRequester requester = new InboxRequester(context);
            // The base URL comes from the service.url system property, with a fixed default. The
            // path is appended directly, so an override must end with a slash.
            Response response = requester.send(System.getProperty("service.url", "https://instagram.com/") + "api/v1/news/inbox/");
            // send returns null when the call threw or no account is selected. In that case html
            // stays null and the method returns null.
            if (response != null) {
                html = response.body().string();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        if (html != null) {
            doc = Jsoup.parse(html);
        }

        return doc;
    }

    static class InboxRequester {
        private static final String TAG = InboxRequester.class.getSimpleName();
        private Context context;

        public InboxRequester(Context context) {
            this.context = context;
        }

        /**
         * A new OkHttpClient is made for each call. IO errors and a missing account are logged and
         * turned into a null result.
         */
        public Response send(String url) {
            Response response = null;

            OkHttpClient client = new OkHttpClient();
            try {
                response = client.newCall(buildRequest(url).get().build()).execute();
            } catch (IOException | AppException e) {
                Log.d(TAG, e.getMessage());
            }

            return response;
        }

        private Request.Builder buildRequest(String url) throws AppException {
            Account account = AccountStore.getSelectedAccount(context);
            if (account == null) {
                throw new AppException("Current account is null");
            }
            String cookie = account.cookie;

            String csrfToken = "";
            String rawCookie = AccountStore.getSelectedAccount(context).cookie;

            // Pulls the csrftoken value out of the raw cookie string. For example, "a=1;
            // csrftoken=xyz" splits on ';', trims to "csrftoken=xyz" and yields "xyz". If the
            // token is absent, the header is sent empty, and a later duplicate overrides an
            // earlier one.
            String[] cookies = rawCookie.split(";");
            for (String cookieItem : cookies) {
                String[] itemParts = cookieItem.trim().split("=");
                if (itemParts[0].equals("csrftoken")) {
                    csrfToken = itemParts[1];
                }
            }

            // Only the URL and headers are set here; the caller picks the HTTP method and builds
            // the request.
            return new Request.Builder()
                    .url(url)
                    .addHeader("cookie", cookie)
                    .addHeader("x-csrftoken", csrfToken)
                    .addHeader("accept", "*/*")
                    .addHeader("accept-language", Locale.getDefault().getLanguage())
                    .addHeader("content-type", "application/x-www-form-urlencoded; charset=UTF-8")
                    .addHeader("origin", "https://instagram.com")
                    .addHeader("referer", "https://www.instagram.com")
                    .addHeader("x-instagram-ajax", "1")
                    .addHeader("x-requested-with", "XMLHttpRequest");
        }
    }

    private class FetchTask extends AsyncTask<Void, Void, Document> {
        private FetchCallback callback;

        public FetchTask(FetchCallback callback) {
            this.callback = callback;
        }

        @Override
        protected Document doInBackground(Void... params) {
            return requestInbox();
        }

        @Override
        protected void onPostExecute(Document document) {
            super.onPostExecute(document);

            // A null Document stands for any failure in requestInbox. Parsing happens here, on the
            // main thread.
            if (document == null) {
                callback.onError();
            } else {
                List<NotificationItem> items = NotificationParser.parseNotifications(document);
                callback.onFetched(items);
            }
        }
    }
}
