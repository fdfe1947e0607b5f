/*
 * Keeps one process-wide registry that links child component names to a parent name and the
 * parent's Cordova CallbackContext, and also tracks the name of the active app. Adding a link
 * first removes any existing link with the same child and parent, so each pair appears at most
 * once. Lookups compare child names without regard to case and return the earliest matching entry.
 * reset clears both the links and the active app.
 */
package com.weldero.mobile.android.appControllers;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.cordova.CallbackContext;

public class ComponentManager
{
   // Links a child component to its parent and the parent's callback
   static class ChildDelegate
   {
      /**
       * Name of the component that registered the child.
       */
      public String parentName;
      public String childName;
      /**
       * The parent's callback, which getParentCallBack returns for the child.
       */
      public CallbackContext callbackContext;
   }

   //////////////////////////////////////////////////////
   // Static Constants
   private static final String TAG = "ComponentManager";

   //////////////////////////////////////////////////////
   // Member Vars
   private volatile static ComponentManager mInstance;
   /**
    * Holds the most recently added delegate; the lookups read only the list.
    */
   private ChildDelegate mDelegate;
   private ArrayList<ChildDelegate> mDelegates;
   /**
    * Null until setActiveApp receives a non-null name.
    */
   private String activeApp;

   //////////////////////////////////////////////////////
   // Construction / Destruction

   private void initDelegatesModel()
   {
      // Creates the list lazily, so the lookups work even if it was never set up.
      if( null == mDelegates )
      {
         mDelegates = new ArrayList<ChildDelegate>();
      }
   }

   private ComponentManager()
   {
      reset();
   }

   private void addToArray(ChildDelegate aDelegate)
   {
      initDelegatesModel();
      // Example: adding ("Home", "Chat") twice leaves a single entry, holding the second callback.
      deleteDelegateModel(aDelegate.childName, aDelegate.parentName);
      mDelegates.add(aDelegate);
   }

   //////////////////////////////////////////////////////
   // Public Methods

   public static ComponentManager getInstance()
   {
      // Double-checked locking with the volatile field lets only one thread create the instance
      // while later calls skip the lock.
      if(mInstance == null)
      {
         synchronized (ComponentManager.class)
         {
            if(mInstance == null)
            {
               mInstance = new ComponentManager();
            }
         }
      }

      return mInstance;
   }

   public void addDelegateForChild(String parentCompName, String newCompName, CallbackContext callbackContext)
   {
      mDelegate = new ChildDelegate();
      mDelegate.parentName = parentCompName;
      mDelegate.childName = newCompName;
      mDelegate.callbackContext = callbackContext;
      addToArray(mDelegate);
   }

   public void deleteDelegateModel(String childCompName, String parentCompName)
   {
      initDelegatesModel();
      // Stays -1 when nothing matches; otherwise it holds the position of the first entry whose
      // parent and child both match.
      int index = -1;
      int count = 0;
      Iterator<ChildDelegate> iterDels = mDelegates.iterator();
      while( iterDels.hasNext() )
      {
         ChildDelegate delegate = iterDels.next();
         if( delegate.parentName.equalsIgnoreCase(parentCompName)
                 && delegate.childName.equalsIgnoreCase(childCompName) )
         {
            index = count;
            break;
         }

         ++count;
      }

      // Removal happens by index after the loop, so the iterator is never used after the list
      // changes.
      if( index > -1 )
         mDelegates.remove(index);
   }

   public String getActiveApp()
   {
      // Callers always get a string; an empty one means no app has been set.
      if (activeApp != null) {
         return activeApp;
      } else {
         return "";
      }
   }

   public ChildDelegate getDelegateForChild(String thiCompName)
   {
      initDelegatesModel();
      ChildDelegate del = null;

      Iterator<ChildDelegate> iterDels = mDelegates.iterator();
      while( iterDels.hasNext() )
      {
         ChildDelegate delegate = iterDels.next();
         // Only the child name is compared, so a child registered under two parents resolves to
         // the earlier entry.
         if( delegate.childName.equalsIgnoreCase(thiCompName) )
         {
            del = delegate;
            break;
         }
      }

      return del;
   }

   public CallbackContext getParentCallBack(String compName){
      initDelegatesModel();
      Iterator<ChildDelegate> iterDels = mDelegates.iterator();
      while( iterDels.hasNext() )
      {
         ChildDelegate delegate = iterDels.next();
         if( delegate.childName.equalsIgnoreCase(compName) )
         {
            // Returns null when the child has no registered parent.
            return  delegate.callbackContext;
         }
      }
      return null;
   }

   public String getParentName(String compName){
      initDelegatesModel();
      Iterator<ChildDelegate> iterDels = mDelegates.iterator();
      while( iterDels.hasNext() )
      {
         ChildDelegate delegate = iterDels.next();
         if( delegate.childName.equalsIgnoreCase(compName) )
         {
            // Returns null when no entry matches, like getParentCallBack.
            return  delegate.parentName;
         }
      }
      return null;
   }

   public void reset()
   {
      // A new list replaces the old one, which drops every registered link.
      mDelegates = new ArrayList<ComponentManager.ChildDelegate>();
      mDelegate = null;
      activeApp = null;
   }

   public void setActiveApp(String app)
   {
      // Null is ignored, so only reset can clear the active app.
      if(app != null) {
         activeApp = app;
      }
   }
}
