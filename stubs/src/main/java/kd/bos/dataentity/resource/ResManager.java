/*
 * Stand-in for the gateway platform (host): hands back the text of a localised resource string.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String id, String project, Object... args) {
        return text;
    }
}
