/*
 * Stand-in for the Realm library (whose native core doesn't load on a desktop JVM), written from
 * its callers (RealmController, AWRealmImpl, RealmGenericModel). Not the real library.
 */
package io.realm;

import java.io.File;

/** Names one realm file in the directory given to Realm.init. */
public class RealmConfiguration {

    private final File directory;
    private final String name;

    private RealmConfiguration(File directory, String name) {
        this.directory = directory;
        this.name = name;
    }

    /** The file the stand-in keeps this realm in: the configured name with ".json" added. */
    File storeFile() {
        return new File(directory, name + ".json");
    }

    public static class Builder {
        private final File directory;
        private String name = "default.realm";

        public Builder() {
            directory = Realm.defaultDirectory();
        }

        public Builder name(String filename) {
            if (filename == null || filename.isEmpty()) {
                throw new IllegalArgumentException("A non-empty filename must be provided");
            }
            name = filename;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(directory, name);
        }
    }
}
