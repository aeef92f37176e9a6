/*
 * Builds image and avatar URLs. Relative image names get a server base prefix, names that encode
 * their pixel size can be rewritten to a smaller size, and avatars are addressed by account id.
 * All methods are static and keep no state between calls.
 */
package customer.state;

import android.text.TextUtils;

public class ImageUrlHelper {

    private static String TAG = "ImageHelper";

    /**
     * Null, empty and absolute http or https URLs are returned unchanged. Anything else is treated
     * as a path and appended after the base and a slash.
     */
    public static String toFullUrl(String anyUrl) {
        if (TextUtils.isEmpty(anyUrl) || anyUrl.startsWith("http://") ||
            anyUrl.startsWith("https://")) {
            return anyUrl;
        }

        String baseUrl;

        if ("api.example".equals("dev.example")) {
            baseUrl = "https://cdn-dev.example" + "/";
        } else {
            baseUrl = com.wn.wnbase.managers.HttpDataManager.host("https://cdn.example") + "/";
        }


        return baseUrl + anyUrl;
    }

    /**
     * Expects exactly four '_' parts, the last being <width>x<height>.<ext>. Any other shape, a
     * non-numeric or non-positive size, or a scale of at least 0.9999 returns the input unchanged.
     * The size is scaled by the smaller of the two ratios so the aspect is kept, and the third
     * part becomes 0. For a_b_c_800x600.jpg with a 400x400 maximum, the ratios are 0.5 and 0.667,
     * so the scale is 0.5 and the result is a_b_0_400x300.jpg.
     */
    public static String scaleImageUrl(String sourceUrl, int maxWidth, int maxHeight) {
        String[] urlParts = sourceUrl.split("_");
        if (urlParts == null || urlParts.length != 4) {
            return sourceUrl;
        }

        String[] nameParts = urlParts[3].split("\\.");
        if (nameParts == null || nameParts.length != 2) {
            return sourceUrl;
        }

        String[] dimensions = nameParts[0].split("x");
        if (dimensions == null || dimensions.length != 2) {
            return sourceUrl;
        }

        int scaledWidth = -1;
        int scaledHeight = -1;
        try {
            int sourceWidth = Integer.parseInt(dimensions[0]);
            int sourceHeight = Integer.parseInt(dimensions[1]);

            if (sourceWidth <= 0 || sourceHeight <= 0) {
                return sourceUrl;
            } else {
                int width = sourceWidth > maxWidth ? maxWidth : sourceWidth;
                int height = sourceHeight > maxHeight ? maxHeight : sourceHeight;

                float widthRatio = (float)width / sourceWidth;
                float heightRatio = (float)height/ sourceHeight;

                float scaleRatio = widthRatio > heightRatio ? heightRatio : widthRatio;

                // The cast truncates, so 333.3 becomes 333.
                scaledWidth = (int) (sourceWidth * scaleRatio);
                scaledHeight = (int) (sourceHeight * scaleRatio);

                if (scaleRatio >= 0.9999) { //large than 99.99%, don't scale
                    return sourceUrl;
                }
            }
        } catch (Exception e) {
            return sourceUrl;
        }

        String scaledName = urlParts[0] + "_" + urlParts[1] + "_" + "0";
        scaledName += "_" + scaledWidth + "x" + scaledHeight;
        scaledName += "." + nameParts[1]; //name suffix

        return scaledName;
    }

    /**
     * Inserts -<w>x<h> before the last dot and swaps the extension: ("photo.jpg", "png", 100, 50)
     * gives photo-100x50.png. A name without a dot makes substring(0, -1) throw.
     */
    public static String sizedImageName(String fileName, String fileExtension, int scaleWidth, int scaleHeight) {
        String sScaleName = fileName.substring(0, fileName.lastIndexOf("."));
        sScaleName += "-" + scaleWidth + "x" + scaleHeight + "." + fileExtension;
        return sScaleName;
    }

    /**
     * Gives <host>/weineighbor/apiv1/account/avatar?account_id=<id>, where host is whatever
     * HttpDataManager.host returns for its argument.
     */
    public static String avatarUrl(int accountId) {

        StringBuilder builder = new StringBuilder();
        builder.append(com.wn.wnbase.managers.HttpDataManager.host("http://image.example") + "/weineighbor/apiv1/");
        builder.append("account/avatar");
        builder.append("?account_id=" + accountId);

        return builder.toString();
    }

    /** The names some screens use for toFullUrl and avatarUrl. */
    public static String getFullUrl(String anyUrl) {
        return toFullUrl(anyUrl);
    }

    public static String getImageUrl(String imageName) {
        return toFullUrl(imageName);
    }

    public static String getAvatarUrl(int accountId) {
        return avatarUrl(accountId);
    }
}
