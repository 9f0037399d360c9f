/*
 * Walks the format string with one regex and copies the text between matches. It turns "%%" into
 * "%" and replaces each placeholder with the chosen part's text, covered by each of that part's
 * styles.
 */
package cn.m4399.single.support;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.util.Pair;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a format string's placeholders ("%s" or "%1$s") with texts, each carrying its own spans.
 */
public class SpanUtil {

    private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+\\$)?s|%%");

    @SafeVarargs
    public static CharSequence format(int formatRes, Pair<String, CharacterStyle[]>... parts) {
        String format = Sdk.getAppContext().getString(formatRes);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher matcher = PLACEHOLDER.matcher(format);
        int last = 0;
        int next = 0;
        while (matcher.find()) {
            builder.append(format, last, matcher.start());
            last = matcher.end();
            if ("%%".equals(matcher.group())) {
                builder.append('%');
                continue;
            }
            String index = matcher.group(1);
            // Plain "%s" takes parts in order and only plain placeholders advance the count, while
            // "%2$s" takes parts[1] directly: "%s %1$s %s" uses parts 0, 0 and 1.
            int i = index == null ? next++ : Integer.parseInt(index.substring(0, index.length() - 1)) - 1;
            // A placeholder with no matching part is dropped from the output, not kept as text.
            if (i < 0 || i >= parts.length) {
                continue;
            }
            int start = builder.length();
            builder.append(parts[i].first);
            if (parts[i].second != null) {
                for (CharacterStyle style : parts[i].second) {
                    // The same style objects are set on the part's range each time it is used, and
                    // a span object holds one range, so a part used twice keeps its styles only on
                    // its last use.
                    builder.setSpan(style, start, builder.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        builder.append(format, last, format.length());
        return builder;
    }
}
