/*
 * Holds a fixed set of eight file type names. It answers whether a given type is in that set, and
 * whether it is the mixin2 type, which changes request paths and parameters elsewhere.
 */
package app.net;

import java.util.HashSet;

public abstract class FileTypes {
    
    private static final HashSet supportedTypes = new HashSet();
    
    static {
        supportedTypes.add("mms");
        supportedTypes.add("ico");
        supportedTypes.add("rec");
        supportedTypes.add("mixin");
        supportedTypes.add("note_img");
        supportedTypes.add("note_rec");
        supportedTypes.add("note_ent");
        supportedTypes.add("mixin2");
    }
    
    public static boolean isMixin2Type(String fileType) {
        return "mixin2".equals(fileType);
    }
    
    public static boolean isSupportedType(String fileType) {
        return supportedTypes.contains(fileType);
    }
}
