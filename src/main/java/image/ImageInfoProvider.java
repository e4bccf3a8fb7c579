package image;

import android.content.Context;

/** What a tap on a banner opens: {target type (31: shops), "id,id" of the targets}. */
public class ImageInfoProvider {
    /**
     * A null or empty type becomes "0", and spaces are stripped from the ids: "3, 7" gives "3,7".
     */
    public static String[] resolve(Context ctx, String targetType, String targetIds) {
        return new String[]{targetType == null || targetType.isEmpty() ? "0" : targetType.trim(),
                targetIds == null ? "" : targetIds.replace(" ", "")};
    }
}
