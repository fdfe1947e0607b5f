package com.weldero.mobile.android.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Apps keyed by app name. Index access follows the sorted names, so an index keeps its app as long
 * as the map does not change.
 */
public class AppListDataModel extends HashMap<String, AppDataModel> {

    /*
    get the app at the given position of the name-sorted list
     */
    public AppDataModel getByIndex(int index) {
        synchronized (this) {
            ArrayList<String> keys = new ArrayList<>(this.keySet());
            Collections.sort(keys);
            return this.get(keys.get(index));
        }
    }
}
