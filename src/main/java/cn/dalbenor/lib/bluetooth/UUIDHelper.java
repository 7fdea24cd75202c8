/*
 * Normalizes UUID strings by stripping hyphens, spaces, dots and commas and lowercasing the
 * result. Only results exactly 32 characters long are accepted. Comparison, formatting and
 * validation all go through formatShort, so any string that normalizes to 32 characters passes;
 * the characters are not checked to be hex.
 */
package cn.dalbenor.lib.bluetooth;

public class UUIDHelper {

    /**
     * 判定两个 uuid 是否相同（忽略分隔符和大小写）
     */
    public static boolean equalUUID(final String uuid1, final String uuid2) {
        // Returns false if either side is null or fails to normalize. For example, an uppercase
        // hyphenated UUID matches its lowercase form written without separators.
        if(uuid1 != null && uuid2 != null) {
            String short1 = formatShort(uuid1);
            String short2 = formatShort(uuid2);
            if(short1 == null || short2 == null) {
                return false;
            }
            return short1.toLowerCase().equals(short2.toLowerCase());
        }
        return false;
    }

    /**
     * 将 uuid 格式化为32位的无分隔的小写字符串
     */
    public static String formatNormal(final String uuid) {
        if(uuid == null || uuid.isEmpty()) {
            return null;
        }
        String shortUuid = formatShort(uuid);
        if(shortUuid == null) {
            return null;
        }
        // Joins four 8-character slices of the 32-character string, which gives back the same 32
        // characters.
        String normal = "";
        for(int seg = 0; seg < 4; ++seg) {
            normal += shortUuid.substring(seg * 8, seg * 8 + 8);
        }
        return normal.toLowerCase();
    }

    /**
     * 去除 uuid 中的分隔符并转为小写
     * @return 32 位的字符串，其它情况返回 null
     */
    public static String formatShort(final String uuid) {
        if(uuid == null || uuid.isEmpty()) {
            return null;
        }
        // A 36-character hyphenated UUID loses its 4 hyphens and becomes 32 characters; a
        // 4-character short form stays 4 and yields null.
        String shortUuid = uuid.replace("-", "").replace(" ", "").replace(".", "").replace(",", "").toLowerCase();
        if(shortUuid.length() == 32) {
            return shortUuid;
        }
        return null;
    }

    /**
     * True exactly when formatShort returns a value.
     */
    public static boolean isValidUUID(final String uuid) {
        if(uuid == null) {
            return false;
        }
        String shortUuid = formatShort(uuid);
        if(shortUuid == null || shortUuid.length() != 32) {
            return false;
        }
        return true;
    }
}
