/*
 * Platform stand-in: the multi-language text service; it gives back the text as written.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String bundle, Object... params) {
        return text;
    }
}
