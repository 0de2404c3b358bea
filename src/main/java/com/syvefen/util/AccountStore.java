/*
 * Keeps the signed-in accounts and a few usage counters in the default shared preferences.
 * Accounts are stored as one Gson JSON array under a single key. Every reader decodes a fresh
 * list, and every writer changes that list and writes the whole array back, so edits to a returned
 * list stay local until saveAccounts runs. getSelectedAccount also moves two older single-account
 * keys into that list the first time it finds no selected account.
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

public class AccountStore {

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Deprecated
    public static String getLegacyAccessToken(Context context) {
        // Returns null when this single-token key was never written.
        return getPreferences(context).getString("store_access_token", null);
    }

    /**
     * Returns the first stored account flagged as selected. When none is, it falls back to the
     * older keys. A JSON marker account is selected and returned; failing that, a stored account
     * whose token matches the old single token is selected; failing that, the token alone is
     * wrapped in a new, unsaved Account. Null comes back only when neither old key holds a value.
     */
    public static Account getSelectedAccount(Context context) {
        for (Account account: AccountStore.getAccounts(context)) {
            if (account.selected)
                return account;
        }
        // We don't have an account yet! Check for a legacy account and migrate it if present.
        String migrationMarker = getPreferences(context).getString("store_current_account", null);
        if (migrationMarker == null) {
            String legacyAccessToken = getLegacyAccessToken(context);
            for (Account account: AccountStore.getAccounts(context)) {
                // A null old token never matches, because equals(null) is false, so the search
                // falls through to the null check below.
                if (account.accessToken.equals(legacyAccessToken)) {
                    selectAccount(context, account);
                    return account;
                }
            }
            // The wrapped account is not persisted, so every later call reaches this same path
            // again.
            String token = getLegacyAccessToken(context);
            if (token != null)
                return new Account(token, null, null);
        } else {
            Account account = new Gson().fromJson(migrationMarker, Account.class);
            // selectAccount flags only entries already in the stored list that equal this one,
            // then deletes the marker key. Later calls therefore take the other branch, even when
            // the decoded account was not in the list.
            AccountStore.selectAccount(context, account);
            return account;
        }
        return null;
    }

    public static void selectAccount(Context context, Account selectedAccount) {
        List<Account> accounts = getAccounts(context);
        // Sets the flag on every entry equal to the argument and clears it on all others, so with
        // unique entries exactly one stays selected.
        for (int i = 0; i < accounts.size(); i++)
            accounts.get(i).selected = accounts.get(i).equals(selectedAccount);
        saveAccounts(context, accounts);
        // Deleting the marker ends the migration branch in getSelectedAccount.
        getPreferences(context).edit().remove("store_current_account").apply();
    }

    public static void updateAccount(Context context, Account updateAccount) {
        List<Account> accounts = getAccounts(context);
        for (int i = 0; i < accounts.size(); i++) {
            // Replaces every equal entry; an account with no equal entry is not added.
            if (accounts.get(i).equals(updateAccount))
                accounts.set(i, updateAccount);
        }
        saveAccounts(context, accounts);
    }

    public static List<Account> getAccounts(Context context) {
        String json = getPreferences(context).getString("store_accounts", null);
        if (json != null) {
            Type type = new TypeToken<ArrayList<Account>>() {}.getType();
            // Decodes into a new ArrayList on each call.
            return new Gson().fromJson(json, type);
        }
        return new ArrayList<>();
    }

    public static void saveAccounts(Context context, List<Account> value) {
        // A null list deletes the key, after which getAccounts returns an empty list.
        if (value == null)
            getPreferences(context).edit().remove("store_accounts").apply();
        else {
            String json = new Gson().toJson(value);
            getPreferences(context).edit().putString("store_accounts", json).apply();
        }
    }

    public static long getFirstLaunchTimestamp(Context context) {
        return getPreferences(context).getLong("store_first_launch_timestamp", 0);
    }

    public static void setFirstLaunchTimestamp(Context context, long timestamp) {
        getPreferences(context).edit().putLong("store_first_launch_timestamp", timestamp).apply();
    }

    public static void incrementUsedReposts(Context context) {
        int usedReposts = getPreferences(context).getInt("store_used_reposts", 0);
        // commit writes synchronously, unlike the apply calls elsewhere. The read and the write
        // are separate steps, so two overlapping calls can add only one.
        getPreferences(context).edit().putInt("store_used_reposts", usedReposts + 1).commit();
    }

    public static int getRemainingReposts(Context context) {
        int freeReposts = context.getResources().getInteger(R.integer.free_reposts);
        int usedReposts = getPreferences(context).getInt("store_used_reposts", 0);
        // Clamped at zero: with 3 free and 5 used, 3 - 5 = -2 becomes 0.
        return Math.max(0, freeReposts - usedReposts);
    }

    public static boolean hasFreeReposts(Context context) {
        return getRemainingReposts(context) > 0;
    }

    public static long getLastNotificationTime(Context context) {
        return getPreferences(context).getLong("store_last_notification", 0L);
    }

    public static void setLastNotificationTime(Context context, long value) {
        getPreferences(context).edit().putLong("store_last_notification", value).apply();
    }

}
