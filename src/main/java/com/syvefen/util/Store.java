/*
 * Persists login tokens, the list of accounts and a few counters and timestamps in the default
 * shared preferences. Accounts are stored together as one Gson JSON list, and the one flagged
 * selected is the current account. Every read parses a fresh copy, so changes take effect only
 * through setAccounts. The older single-account keys are still read so older data moves into the
 * list on first access, and setCurrentAccount deletes the old current-account key.
 */
package com.syvefen.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvefen.R;
import com.syvefen.model.Account;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Store {
    @Deprecated
    private static final String STORE_ACCESS_TOKEN = "store_access_token";
    private static final String STORE_TOKEN = "store_token";
    private static final String STORE_ACCOUNTS = "store_accounts";
    @Deprecated
    private static final String STORE_CURRENT_ACCOUNT = "store_current_account";
    private static final String STORE_FIRST_LAUNCH_TIMESTAMP = "store_first_launch_timestamp";
    private static final String STORE_INTERSTITIAL_TIMESTAMP = "store_interstitial_timestamp";
    private static final String STORE_USED_REPOSTS = "store_used_reposts";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * A stored token wins. Otherwise the current account's access token is used, which can trigger
     * the migration in getCurrentAccount. The result is null when neither exists.
     */
    public static String getToken(Context context) {
        String token = getPreferences(context).getString(STORE_TOKEN, null);
        if (token == null) {
            Account account = getCurrentAccount(context);
            if (account != null) {
                token = account.accessToken;
            }
        }
        return token;
    }

    public static void setToken(Context context, String token) {
        getPreferences(context).edit().putString(STORE_TOKEN, token).apply();
    }


    @Deprecated
    public static String getAccessToken(Context context) {
        return getPreferences(context).getString(STORE_ACCESS_TOKEN, null);
    }

    @Deprecated
    public static void setAccessToken(Context context, String accessToken) {
        getPreferences(context).edit()
                .putString(STORE_ACCESS_TOKEN, accessToken)
                .apply();
    }

    /**
     * A selected account in the list wins. Otherwise the old data is migrated: a stored
     * current-account JSON is parsed, added to the list and selected. Without it, a list account
     * holding the old access token is selected. Failing that, an account is built from the old
     * token alone.
     */
    public static Account getCurrentAccount(Context context) {
        List<Account> accounts = getAccounts(context);
        for (Account account : accounts) {
            if (account.selected) {
                return account;
            }
        }

        // Migrate from the older single-account storage
        String json = getPreferences(context).getString(STORE_CURRENT_ACCOUNT, null);
        if (json == null) {
            String accessToken = getAccessToken(context);
            for (Account account : getAccounts(context)) {
                if (account.accessToken.equals(accessToken)) {
                    setCurrentAccount(context, account);
                    return account;
                }
            }
            accessToken = getAccessToken(context);
            if (accessToken != null) {
                // This fallback account is built from the old token but is not added to the list,
                // so the same path runs again on the next call.
                return new Account(accessToken, null, null);
            }
            return null;
        } else {
            Account account = new Gson().fromJson(json, Account.class);
            // addAccount also selects the account and removes the old key, so this branch runs at
            // most once.
            addAccount(context, account);
            return account;
        }
    }

    public static void setCurrentAccount(Context context, Account account) {
        List<Account> accounts = getAccounts(context);
        for (int i = 0; i < accounts.size(); i++) {
            // Every account is rewritten, so only entries equal to the given one end up selected.
            // If none are equal, no account is selected.
            accounts.get(i).selected = accounts.get(i).equals(account);
        }
        setAccounts(context, accounts);

        // Removing the old key stops getCurrentAccount from migrating the same JSON again.
        getPreferences(context).edit().remove(STORE_CURRENT_ACCOUNT).apply();
    }

    public static void updateAccount(Context context, Account account) {
        List<Account> accounts = getAccounts(context);
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).equals(account)) {
                // The stored entry is replaced by the passed object, so its latest fields are kept
                // while list order stays the same.
                accounts.set(i, account);
            }
        }
        setAccounts(context, accounts);
    }

    public static List<Account> getAccounts(Context context) {
        String json = getPreferences(context).getString(STORE_ACCOUNTS, null);
        if (json != null) {
            Type accountsType = new TypeToken<ArrayList<Account>>() {
            }.getType();
            return new Gson().fromJson(json, accountsType);
        } else {
            // Returns a new empty list when nothing is stored, so callers can add to it and save
            // it.
            return new ArrayList<>();
        }
    }

    public static void setAccounts(Context context, List<Account> accounts) {
        getPreferences(context).edit().putString(STORE_ACCOUNTS, new Gson().toJson(accounts)).apply();
    }

    public static void addAccount(Context context, Account account) {
        List<Account> accounts = getAccounts(context);
        if (!accounts.contains(account)) {
            accounts.add(account);
        }
        // The list must be saved before setCurrentAccount, which reloads it from preferences to
        // set the selected flag.
        setAccounts(context, accounts);

        setCurrentAccount(context, account);
    }

    public static void removeCurrentAccount(Context context) {
        List<Account> accounts = getAccounts(context);

        Account currentAccount = getCurrentAccount(context);
        // This needs a current account that is equal to a list entry. A fallback account built
        // from the old token alone is not in the list, so nothing is removed.
        if (currentAccount != null && accounts.contains(currentAccount)) {
            accounts.remove(currentAccount);
        }
        setAccounts(context, accounts);

        // Only the old access token is cleared here. The token under the newer key stays stored.
        setAccessToken(context, null);
    }

    public static long getFirstLaunchTimestamp(Context context) {
        // Returns 0 when no first launch has been recorded.
        return getPreferences(context).getLong(STORE_FIRST_LAUNCH_TIMESTAMP, 0);
    }

    public static void setFirstLaunchTimestamp(Context context, long timestamp) {
        getPreferences(context).edit()
                .putLong(STORE_FIRST_LAUNCH_TIMESTAMP, timestamp)
                .apply();
    }

    public static long getInterstitialTimestamp(Context context) {
        return getPreferences(context).getLong(STORE_INTERSTITIAL_TIMESTAMP, 0);
    }

    public static void setInterstitialTimestamp(Context context, long timestamp) {
        getPreferences(context).edit()
                .putLong(STORE_INTERSTITIAL_TIMESTAMP, timestamp)
                .apply();
    }

    public static void addUsedRepost(Context context) {
        int used = getPreferences(context).getInt(STORE_USED_REPOSTS, 0);
        getPreferences(context).edit()
                .putInt(STORE_USED_REPOSTS, ++used)
                .commit();
    }

    public static int getFreeRepostsLeft(Context context) {
        // The result is clamped at zero. For example, an allowance of 3 with 5 used gives 0, not
        // -2.
        return Math.max(
                0,
                context.getResources().getInteger(R.integer.free_reposts) - getPreferences(context).getInt(STORE_USED_REPOSTS, 0));
    }

    public static boolean hasFreeReposts(Context context) {
        return getFreeRepostsLeft(context) > 0;
    }
}
