// Stand-in for the host platform's resource texts: gives back the text it is handed, untranslated.
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * resourceId and systemType are ignored here, whereas the platform looks the translated text
     * up by them.
     */
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
