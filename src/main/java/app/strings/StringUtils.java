/*
 * Static helpers that join strings, build StringBuilders or make a one-entry map. None of them
 * keep state. The code above uses concatTwo and newBuilderOf to build a URL and a package URI.
 */
package app.strings;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

public class StringUtils {

    /**
     * Appends a space and the RecyclerView's adapter, layout manager and context to the given
     * builder, which is changed in place. It returns the builder's whole text.
     */
    public static String appendExceptionLabel(RecyclerView view, StringBuilder messageBuilder) {
        messageBuilder.append(" ").append(view).append(", adapter:").append(view.getAdapter()).append(", layout:").append(view.getLayoutManager()).append(", context:").append(view.getContext());
        return messageBuilder.toString();
    }

    public static String concatInt(String prefix, int value) {
        return prefix + value;
    }

    public static String concatFragment(String left, Fragment fragment, String right) {
        return left + fragment + right;
    }

    public static String concatTwo(String left, String right) {
        return left + right;
    }

    public static String concatThree(String start, String middle, String end) {
        return start + middle + end;
    }

    /**
     * Both appenders change the caller's builder and return its full contents, not only the added
     * part. For example, a builder holding "a" with 5 and "b" returns "a5b".
     */
    public static String appendIntAndText(StringBuilder builder, int value, String text) {
        builder.append(value);
        builder.append(text);
        return builder.toString();
    }

    public static String appendTwoTexts(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static StringBuilder newBuilderOf(String text) {
        return new StringBuilder().append(text);
    }

    public static StringBuilder newBuilderOfThree(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    /**
     * Returns a raw, changeable HashMap holding a single key-value pair. Unlike
     * Collections.singletonMap, the result can be modified later.
     */
    public static HashMap singletonMap(String key, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
