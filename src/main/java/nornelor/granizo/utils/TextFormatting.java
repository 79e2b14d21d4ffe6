/*
 * Applies Android spans to parts of a text. setSpanBetweenTokens repeatedly finds a pair of
 * delimiters, spans the text between them with the provider's spans, and deletes both delimiters.
 * setSpanForRegexp spans every case-insensitive match of each pattern and leaves the characters
 * unchanged. The provider is asked once per region, so it should return new span objects each
 * time, because setting an existing span object moves it.
 */
package nornelor.granizo.utils;

import android.text.ParcelableSpan;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextFormatting {

    private TextFormatting() {
    }

    public static interface FormatProvider {
        public Iterable<ParcelableSpan> getFormat();
    }

    /**
     * Formats any sequences of the text delimited by a given token and removes the tokens.
     */
    public static CharSequence setSpanBetweenTokens(CharSequence text, String token, FormatProvider f) {
        int tokenLen = token.length();
        int endIndex = 0;

        while (true) {
            // Worked example: "a *b* c" with token "*" gives startIndex 3 and endIndex 4, so "b"
            // is spanned. After both deletions the text is "a b c" with the span on 2..3, and
            // endIndex becomes 3. The next search finds nothing, so the text is returned.
            int startIndex = text.toString().indexOf(token, endIndex) + tokenLen;
            endIndex = text.toString().indexOf(token, startIndex);
            if (startIndex > -1 && endIndex > -1) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(text);
                for (ParcelableSpan c : f.getFormat()) {
                    ssb.setSpan(c, startIndex, endIndex, 0);
                }
                // The closing token is deleted first so that removing the opening token does not
                // shift the indices still needed for the closing one.
                ssb.delete(endIndex, endIndex + tokenLen);
                ssb.delete(startIndex - tokenLen, startIndex);
                text = ssb;
                // Both tokens are gone, so the next search starts right after the formatted part.
                endIndex -= tokenLen;
            } else {
                return text;
            }
        }
    }

    /**
     * Formats every case-insensitive match of the given regular expressions.
     */
    public static CharSequence setSpanForRegexp(CharSequence text,
                                                Iterable<String> regexps,
                                                FormatProvider f) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);

        for (String s : regexps) {
            // Matching runs on the original text while spans go on ssb. The two share indices
            // because no characters are changed.
            Matcher m = Pattern.compile(s, Pattern.CASE_INSENSITIVE).matcher(text);
            while (m.find()) {
                for (ParcelableSpan c : f.getFormat()) {
                    ssb.setSpan(c, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return ssb;
    }

}
