/*
 * Stand-in for the Realm library (whose native core doesn't load on a desktop JVM), written from
 * its callers (RealmController, AWRealmImpl, RealmGenericModel). Not the real library.
 */
package io.realm;

import android.content.Context;

import java.io.File;

/** Only the start-up call that the app makes: it remembers where realm files are kept. */
public final class Realm {

    private static File defaultDirectory;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        defaultDirectory = app.getFilesDir();
    }

    static synchronized File defaultDirectory() {
        if (defaultDirectory == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return defaultDirectory;
    }
}
