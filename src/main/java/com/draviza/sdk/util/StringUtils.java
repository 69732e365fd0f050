/*
 * isEmpty treats null and "" alike. join puts the separator only between items, so [a,b] with ","
 * gives "a,b", an empty list gives "", and a null item appends "null".
 */
package com.draviza.sdk.util;

import java.util.List;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * 用 separator 连接 list 中的字符串
     */
    public static String join(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }
}
