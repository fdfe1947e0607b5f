package com.weldero.mobile.android.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Notifications keyed by Long. The query methods lock on this map. They assume no null values and
 * a non-null target argument.
 */
public class NotificationsListDataModel extends HashMap<Long, NotificationDataModel> {

    /*
    class comparable unique key from the list
     */
    public class ItemKey implements Comparable<ItemKey>
    {
        /**
         * ItemKey is an inner class, so each instance needs an enclosing list. compareTo and
         * equals throw NullPointerException on a null key.
         */
        public Long key;
        public ItemKey(Long aKey)
        {
            this.key = aKey;
        }

        // need this to sort
        @Override
        public int compareTo(ItemKey object)
        {
            return this.key.compareTo(object.key);
        }

        @Override
        public boolean equals(Object object)
        {
            if (this == object) return true;
            if (object == null || object.getClass() != this.getClass()) return false;

            return this.compareTo((ItemKey)object) == 0;
        }

        @Override
        public int hashCode()
        {
            // Same hash as the wrapped Long, so it agrees with equals.
            return key != null ? key.hashCode() : 0;
        }
    }

    /*
    get the item given its key
     */
    public NotificationDataModel get(ItemKey key){
        // A null ItemKey or a null wrapped value returns null instead of doing a lookup.
        if (key == null || key.key == null){
            return null;
        }
        else {
            return this.get(key.key);
        }
    }

    /*
    get a list of all distinct targets that are associated with a notification in the set
     */
    public ArrayList<String> getAppsWithNotifications(){

        ArrayList<String> result = new ArrayList<>();
        synchronized (this) {
            Set<Long> keys = this.keySet();
            for (Long key : keys) {
                NotificationDataModel model = this.get(key);
                // The linear contains keeps each target once, including null. Result order follows
                // map iteration, which HashMap does not define.
                if (!result.contains(model.target)) {
                    result.add(model.target);
                }
            }
        }
        return result;
    }

    /*
    get the number of notifications that are associated with the specified app
     */
    public int getNotificationCountForApp(String aTarget){
        int result = 0;
        synchronized (this) {
            Set<Long> keys = this.keySet();
            for (Long key : keys) {
                NotificationDataModel model = this.get(key);
                if (aTarget.equals(model.target)) {
                    result ++;
                }
            }
        }
        return result;
    }

    /*
    list of Notification Data objects which match to the target
     */
    public ArrayList<NotificationDataModel> getNotificationForApp(String target){

        // The key list is taken under the lock, but the lookups below run after it is released.
        ArrayList<ItemKey> keys = this.getNotificationKeysForApp(target);
        ArrayList<NotificationDataModel> result = new ArrayList<>();

        for (ItemKey key : keys) {
            result.add(this.get(key));
        }
        return result;
    }

    public ArrayList<ItemKey> getNotificationKeysForApp(String aTarget) {

        ArrayList<ItemKey> result = new ArrayList<>();
        synchronized (this) {
            Set<Long> keys = this.keySet();
            for (Long key : keys) {
                NotificationDataModel model = this.get(key);
                if (aTarget.equals(model.target)) {
                    result.add(new ItemKey(key));
                }
            }
        }

        return result;
    }

    public int getUnreadNotificationCount(){
        int result = 0;
        synchronized (this) {
            Set<Long> keys = this.keySet();
            for (Long aKey : keys) {
                NotificationDataModel model = this.get(aKey);
                // Counts unread notifications across every target.
                if (!model.read) {
                    result ++;
                }
            }
        }
        return result;
    }

    /*
    get the number of notifications associated with the specified app that have not been read.
     */
    public int getUnreadNotificationCountForApp(String aTarget) {
        int result = 0;
        synchronized (this) {
            Set<Long> keys = this.keySet();
            // iterate through all items with target as value
            for (Long aKey : keys) {
                NotificationDataModel model = this.get(aKey);
                if (aTarget.equals(model.target) && !model.read) {
                    result ++;
                }
            }
        }
        return result;
    }
}
