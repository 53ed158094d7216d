/*
 * Stand-in for the Firebase library's start-up hook: a ContentProvider declared in the manifest,
 * so it runs when the app's process starts. It gives FirebaseInstanceId the app's context and asks
 * for the instance token; the first time, FirebaseInstanceId makes it and tells the app's
 * INSTANCE_ID_EVENT service (see FirebaseInstanceId.getToken). It holds no data.
 */
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        FirebaseInstanceId.init(getContext());
        FirebaseInstanceId.getInstance().getToken();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
