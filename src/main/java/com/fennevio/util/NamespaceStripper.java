/*
 * Removes the prefix through the first colon, so "opf:item" becomes "item"; "dc:" names and null
 * are returned unchanged.
 */
package com.fennevio.util;

public class NamespaceStripper {
    public static String stripNamespace(String entity) {
        if (entity != null) {
            int index = entity.indexOf(":");
            if(index != -1 && !entity.startsWith("dc:")) {
                entity = entity.substring(index+1);
            }
        }
        return entity;
    }
}
