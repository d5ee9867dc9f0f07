package com.albelio.backgrounds.hd.pixign.Util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.regex.Pattern;

public class Utilities {

    private static String UserEmail;

    /**
     * The first account name that matches the email pattern is cached for the process. If none
     * matches, this returns "" without caching, so the next call scans the accounts again.
     */
    public static String getAccountEmail(Context c) {
        String possibleEmail;
        if (UserEmail == null || UserEmail.equals("")) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(c).getAccounts();
            for (Account account : accounts) {


                if (emailPattern.matcher(account.name).matches()) {
                    possibleEmail = account.name;
                    UserEmail = possibleEmail;

                    return possibleEmail;
                }
            }
            return "";
        } else {
            return UserEmail;
        }
    }

    public static String getSlugFromUrl(String url) {
        return url;
    }

    public static String safeHttpGet(String url,Context context) {
        if (UrlConfig.isOnline(context)) {
            HttpRequest r = HttpRequest.get(url);

            // The body is returned when the request succeeded (200), or when connectivity was lost
            // in the meantime, so no fallback is attempted offline; any error status tries the
            // secondary host.
            if (r.ok() || !UrlConfig.isOnline(context))
                return r.body();

            // retry the request on the secondary host
            if (url.contains(UrlConfig.MainHost))
                return HttpRequest.get(url.replace(UrlConfig.MainHost, UrlConfig.SecondaryHost)).body();
        }
        // An empty string is returned when offline, and also after a bad request whose URL has no
        // MainHost.
        return "";
    }
}
