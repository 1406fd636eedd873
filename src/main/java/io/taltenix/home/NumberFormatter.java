/*
 * Turns doubles and timestamps into widget text, with an optional switch to Persian digits.
 * formatCompact, formatFixed and formatSignedPercent return a dash for NaN or infinity, round with
 * BigDecimal HALF_UP and format with US symbols, so grouping and decimal marks come out the same
 * on every device. localizeDigits runs last, when persian is set. formatCompact also picks a
 * magnitude tier and returns number and unit apart in a FormattedNumber. percentChange supplies
 * the value that formatSignedPercent prints, and loadTypeface supplies the widget font, falling
 * back to a system typeface.
 */
package io.taltenix.home;

import kotlin.Triple;
import kotlin.TuplesKt;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;

import kotlin.text.StringsKt;

import widgets.R;

public final class NumberFormatter {

    /**
     * Two-digit 24-hour hours and minutes, for example 09:05.
     */
    private static final String TIME_PATTERN = "%02d:%02d";
    private static final String FIXED_INTEGER_PATTERN = "#,##0";
    private static final String FIXED_DECIMAL_PATTERN = "#,##0.%s";

    // Compact tiers: divisor, Latin suffix, Persian word.
    private static final List<Triple> TIERS = CollectionsKt.listOf(
            new Triple(1e12, "T", "\u062a\u0631\u06cc\u0644\u06cc\u0648\u0646"),
            new Triple(1e9, "B", "\u0645\u06cc\u0644\u06cc\u0627\u0631\u062f"),
            new Triple(1e6, "M", "\u0645\u06cc\u0644\u06cc\u0648\u0646"),
            new Triple(1e3, "K", "\u0647\u0632\u0627\u0631")
    );
    public static final NumberFormatter INSTANCE = new NumberFormatter();

    private NumberFormatter() {

    }

    public final FormattedNumber formatCompact(double value, boolean persian, int decimals) {
        // The negated <= test is true for NaN and both infinities, which get a dash and an empty
        // unit.
        if (!(Math.abs(value) <= Double.MAX_VALUE)) return new FormattedNumber("—", "");
        double abs = Math.abs(value);
        Object obj = null;
        Iterator iterator = TIERS.iterator();
        // TIERS runs from largest to smallest, and the first divisor that abs reaches once rounded
        // at the tier below wins. For example, 2,500,000 matches 1e6 and prints 2.5 with unit M,
        // and 999,950 at one decimal prints 1 M, not 1,000 K. Values below 1000 get divisor 1 and
        // an empty unit.
        while (iterator.hasNext()) {
            Object next = iterator.next();
            double divisor = ((Number) ((Triple) next).getFirst()).doubleValue();
            // The threshold is the divisor minus half a unit in the last shown decimal place: with
            // decimals 1 and divisor 1e6 it is 999,950.
            if (abs >= divisor - divisor / 2000 / Math.pow(10, decimals)) {
                obj = next;
                break;
            }
        }
        Triple tier = (Triple) obj;

        Pair unit = tier != null ? TuplesKt.to(
                tier.getFirst(),
                persian ? tier.getThird() : tier.getSecond()
        ) : TuplesKt.to(1.0, "");

        // Example: 2,500,000 with decimals 2 divides to 2.5 and stays 2.5 after rounding and
        // stripping.
        BigDecimal scaled = BigDecimal.valueOf(value / ((Number) unit.getFirst()).doubleValue())
                .setScale(decimals, RoundingMode.HALF_UP)
                .stripTrailingZeros();

        // stripTrailingZeros can leave a negative scale, as when 100 becomes 1E+2; resetting to
        // scale 0 gives back plain 100 before formatting.
        if (scaled.scale() < 0) {
            scaled = scaled.setScale(0);
        }
        // Optional '#' digits, at least one, keep the pattern valid when decimals is 0 and leave
        // out the zeros stripped above.
        String pattern = "#,##0." + StringsKt.repeat("#", kotlin.ranges.RangesKt.coerceAtLeast(decimals, 1));
        String formatted = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US)).format(scaled);
        if (persian) {
            formatted = localizeDigits(formatted, true);
            // After the digits, the US decimal and grouping marks are replaced with the given
            // characters.
            formatted = StringsKt.replace(formatted, '.', '\u066b', false);
            formatted = StringsKt.replace(formatted, ',', '\u066c', false);

        }
        Intrinsics.checkNotNull(formatted);
        return new FormattedNumber(formatted, (String) unit.getSecond());
    }

    public final String localizeDigits(String str, boolean persian) {
        Intrinsics.checkNotNullParameter(str, "text");
        if (!persian) return str;

        StringBuilder builder = new StringBuilder(str.length());
        int i = 0;
        int length = str.length();
        while (i < length) {
            char currentChar = str.charAt(i);
            // ':' is the character right after '9', so only ASCII digits match; each indexes the
            // table by its offset from 48, and any other character is copied unchanged.
            if ('0' <= currentChar && currentChar < ':') {
                currentChar = "\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9".charAt(currentChar - 48);
            }
            builder.append(currentChar);
            i++;
        }
        String result = builder.toString();
        Intrinsics.checkNotNullExpressionValue(result, "toString(...)");
        return result;
    }

    public final String formatFixed(double value, int decimals, boolean isPersian) {
        if (!(Math.abs(value) <= Double.MAX_VALUE)) return "—";
        String pattern = FIXED_INTEGER_PATTERN;
        // BigDecimal.valueOf uses the double's shortest decimal text, so 1.005 at two decimals
        // rounds HALF_UP to 1.01.
        BigDecimal bd = BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP);
        if (decimals > 0) {
            // Fixed zeros print exactly decimals digits: 1234.5 with decimals 2 prints 1,234.50,
            // while decimals 0 keeps the integer pattern.
            pattern = String.format(FIXED_DECIMAL_PATTERN, StringsKt.repeat("0", decimals));

        }

        String formatted = new DecimalFormat(pattern, new DecimalFormatSymbols(Locale.US)).format(bd);
        Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
        return localizeDigits(formatted, isPersian);
    }

    public final String formatSignedPercent(double value, boolean persian) {
        if (!(Math.abs(value) <= Double.MAX_VALUE)) return "—";

        // Always two decimals: 1.234 becomes "1.23", and negatives keep the minus sign from
        // toPlainString.
        String append = BigDecimal.valueOf(value)
                .setScale(2, RoundingMode.HALF_UP)
                .toPlainString();

        append = localizeDigits(append, persian);
        StringBuilder builder = new StringBuilder();
        // Only positive values get '+', so 1.234 prints "+1.23%" and zero prints "0.00%".
        if (value > 0) builder.append("+");

        builder.append(append);
        builder.append("%");
        return builder.toString();
    }


    public final String formatTime(long millis, boolean persian) {
        // Calendar.getInstance uses the device's default time zone, so the time shown is local.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);

        String str = String.format(Locale.US, TIME_PATTERN,
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
        Intrinsics.checkNotNullExpressionValue(str, "format(...)");
        return localizeDigits(str, persian);
    }

    public final Double percentChange(double previous, double current) {
        double absPrevious = Math.abs(previous);
        // Non-finite inputs or a zero previous value return null instead of dividing; previous 100
        // and current 105 give 5.0.
        if (!(absPrevious <= Double.MAX_VALUE && Math.abs(current) <= Double.MAX_VALUE) || previous == 0.0) return null;
        return ((current - previous) / previous * 100);
    }

    /**
     * Number text and unit are kept apart; the unit is empty below 1000 and for non-finite input.
     */
    public static final class FormattedNumber {

        private final String number;
        private final String unit;

        public FormattedNumber(String number, String unit) {
            Intrinsics.checkNotNullParameter(number, "number");
            Intrinsics.checkNotNullParameter(unit, "unit");
            this.number = number;
            this.unit = unit;
        }

        public final String getNumber() {
            return this.number;
        }

        public final String getUnit() {
            return this.unit;
        }
    }

    public final Typeface loadTypeface(Context context, boolean bold) {
        Intrinsics.checkNotNullParameter(context, "context");
        Typeface face = null;
        // Resources.getFont exists from API 26 on; below that, or if loading throws, the system
        // default typeface in the requested style is used.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                face = context.getResources().getFont(R.font.widget_font);
            } catch (Exception e) {
            }
        }
        if (face == null) {
            Typeface defaultFromStyle = Typeface.defaultFromStyle(bold ? Typeface.BOLD : Typeface.NORMAL);
            Intrinsics.checkNotNullExpressionValue(defaultFromStyle, "defaultFromStyle(...)");
            return defaultFromStyle;
        }
        Typeface create = Typeface.create(face, bold ? Typeface.BOLD : Typeface.NORMAL);
        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        return create;
    }

}
