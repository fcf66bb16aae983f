/*
 * Holds two public static strings, an identifier and a build date.
 */
package com.soltevo.util;

public class Release {
    public static String id = "$Id: //depot/prod/filerview/Rguinness.1/classes/com/soltevo/util/Release.java.template#1 $";
    public static String builddate = "Fri Sep 22 17:15:42 PDT 2000";
}
