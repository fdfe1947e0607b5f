package com.weldero.mobile.android.helpers;

import java.util.ArrayList;

public class AppCompareHelper
{

   /**
    * Compares two version strings. 
    * 
    * Use this instead of String.compareTo() for a non-lexicographical 
    * comparison that works for version strings. e.g. "1.10".compareTo("1.6").
    * 
    * @note It does not work if "1.10" is supposed to be equal to "1.10.0".
    * 
    * @param version1 a string of ordinal numbers separated by decimal points. 
    * @param version2 a string of ordinal numbers separated by decimal points.
    * @return true if the first version string is newer than the second string.
    */
   public static boolean isNewerVersion(String version1, String version2)
   {
      // A string with no dots gives a one-element array, so "2" compares like a one-part version.
      String[] vals1 = version1.split("\\.");
      String[] vals2 = version2.split("\\.");
      ArrayList<Integer> vals1List = stringArrayToIntegerList(vals1);
      ArrayList<Integer> vals2List = stringArrayToIntegerList(vals2);
      
      boolean returnVal = false;
      // The loop runs to the longer length so that an extra trailing part can decide the result.
      int len = vals1List.size() > vals2List.size() ? vals1List.size() : vals2List.size();
      
      for (int i = 0; i < len; i++ ) {
         if ( vals1List.size() > i && vals2List.size() > i ) { 
            int part1 = vals1List.get(i);
            int part2 = vals2List.get(i);
            if ( part1 > part2 ) { returnVal = true; break;}
            else if ( part1 < part2 ) { returnVal = false; break;}
         } else {
            // Reached only when all shared parts are equal and one list is used up. The longer one
            // is newer: "1.2.1" vs "1.2" gives true, "1.2" vs "1.2.1" gives false.
            returnVal = vals1List.size() > i;
            break;
         }
   
      }
      // Equal versions never set returnVal, so they give false.
      return returnVal;
   }
   
   private static ArrayList<Integer> stringArrayToIntegerList(String [] myStringArray)
   {
      ArrayList<Integer> returnList = new ArrayList<Integer>();
      
      for (int i = 0; i < myStringArray.length; i++)
      {
         // Throws NumberFormatException for a non-numeric part such as "1.0-beta", and for an
         // empty part from "" or "1..2".
         returnList.add(Integer.parseInt(myStringArray[i]));
      }
      
      return returnList;
       
   }
}
