/*
 * Stand-in for Firebase Dynamic Links: it reads the deep link from the intent that opened the app,
 * the URL in the "link" query parameter of the intent's data; without one the result is null.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

public final class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {
    }

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        String link = (data != null && data.isHierarchical()) ? data.getQueryParameter("link") : null;
        return new Task<>(link == null ? null : new PendingDynamicLinkData(Uri.parse(link)));
    }
}
