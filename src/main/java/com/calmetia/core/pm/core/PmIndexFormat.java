/*
 * Converts repository index size and timestamp fields, which may be JSON numbers or strings, into
 * BigNumber values, and formats them back for display. Both parsers follow one shape: null or
 * empty gives zero, integer types and plain integer strings pass through exactly, and other
 * strings go to a unit parser or a date parser that returns zero on anything unreadable. Parsed
 * sizes become byte counts using powers of 1024; parsed date strings become epoch milliseconds in
 * UTC.
 */
package com.calmetia.core.pm.core;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Format boundary for repository index values.
 *
 * <p>Repository JSON stays source compatible: {@code size} and {@code timestamp}
 * may be numbers or strings. Numeric strings are parsed exactly with BigNumber;
 * unit and timestamp strings are accepted only as repository input format.</p>
 */
public final class PmIndexFormat {

    private PmIndexFormat() {
    }

    public static BigNumber parseSize(Object value) {
        if (value == null) return BigNumber.ZERO;
        if (value instanceof Number) {
            if (value instanceof Long) return BigNumber.of(((Long) value).longValue());
            if (value instanceof Integer) return BigNumber.of(((Integer) value).intValue());
            if (value instanceof BigInteger) return BigNumber.of((BigInteger) value);
            // Other Number types such as Double or BigDecimal are truncated by longValue, e.g. 1.9
            // becomes 1.
            return BigNumber.of(((Number) value).longValue());
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty()) return BigNumber.ZERO;
            // Only optionally signed digit strings take the exact path; anything with a decimal
            // point or a unit goes to parseSizeWithUnit.
            if (s.matches("^-?\\d+$")) {
                return BigNumber.parse(s);
            }
            return parseSizeWithUnit(s);
        }
        return BigNumber.ZERO;
    }

    public static BigNumber parseSizeWithUnit(String s) {
        if (s == null) return BigNumber.ZERO;
        // Upper-casing and removing all whitespace make "1.5 kb" and "1.5KB" parse the same way.
        s = s.trim().toUpperCase().replaceAll("\\s+", "");
        if (s.isEmpty()) return BigNumber.ZERO;

        int i = -1;
        // The number is the run of digits, dots and minus signs before the first other character.
        // "1.5KB" splits into "1.5" and "KB". "1E3" splits into "1" and "E3", giving 1 because E3
        // is not a known unit.
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == '.' || c == '-' || (c >= '0' && c <= '9')) {
                continue;
            }
            i = j;
            break;
        }
        String numPart;
        String unit;
        // With no unit the value counts as bytes, so "1.5" rounds to 2.
        if (i < 0) {
            numPart = s;
            unit = "B";
        } else {
            numPart = s.substring(0, i);
            unit = s.substring(i);
        }
        if (numPart.isEmpty()) return BigNumber.ZERO;
        BigDecimal decimal;
        try {
            decimal = new BigDecimal(numPart);
        } catch (NumberFormatException e) {
            // Malformed numbers such as "1.2.3" or a lone "-" yield zero.
            return BigNumber.ZERO;
        }

        // Unknown units map to exponent 0 and are treated as bytes, the same as B.
        long exponent = unitToExponent(unit);
        if (exponent == 0) {
            return decimalToBigNumber(decimal);
        }
        // "1.5KB" becomes 1.5 × 1024 = 1536, and "1MB" becomes 1048576.
        BigDecimal scale = BigDecimal.valueOf(1024L).pow((int) exponent);
        return decimalToBigNumber(decimal.multiply(scale));
    }

    private static BigNumber decimalToBigNumber(BigDecimal decimal) {
        try {
            // Rounds half up to whole bytes and stays on long when the result fits. "16EB" is 16 ×
            // 1024^6 = 2^64, beyond Long.MAX_VALUE, so it takes the BigInteger path.
            return BigNumber.of(decimal.setScale(0, RoundingMode.HALF_UP).longValueExact());
        } catch (ArithmeticException e) {
            return BigNumber.of(decimal.setScale(0, RoundingMode.HALF_UP).toBigInteger());
        }
    }

    private static long unitToExponent(String unit) {
        switch (unit) {
            case "B":
            case "BYTE":
            case "BYTES":
                return 0;
            case "K":
            case "KB":
            case "KIB":
                return 1;
            case "M":
            case "MB":
            case "MIB":
                return 2;
            case "G":
            case "GB":
            case "GIB":
                return 3;
            case "T":
            case "TB":
            case "TIB":
                return 4;
            case "P":
            case "PB":
            case "PIB":
                return 5;
            case "E":
            case "EB":
            case "EIB":
                return 6;
            case "Z":
            case "ZB":
            case "ZIB":
                return 7;
            case "Y":
            case "YB":
            case "YIB":
                return 8;
            default:
                return 0;
        }
    }

    public static String formatSize(BigNumber bytes) {
        if (bytes == null) return "0 B";
        long b = bytes.longValue();
        // Values under 1024, negatives included, print as whole bytes with no decimals.
        if (b < 1024) return b + " B";
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB"};
        int i = 0;
        double val = b;
        while (val >= 1024 && i < units.length - 1) {
            val /= 1024.0;
            i++;
        }
        // Precision shrinks as the value grows: 1536 gives "1.50 KB", 15360 gives "15.0 KB" and
        // 153600 gives "150 KB"; the decimal separator follows the default locale.
        if (val >= 100) return String.format("%.0f %s", val, units[i]);
        if (val >= 10) return String.format("%.1f %s", val, units[i]);
        return String.format("%.2f %s", val, units[i]);
    }

    public static BigNumber parseTimestamp(Object value) {
        if (value == null) return BigNumber.ZERO;
        if (value instanceof Number) {
            if (value instanceof Long) return BigNumber.of(((Long) value).longValue());
            if (value instanceof Integer) return BigNumber.of(((Integer) value).intValue());
            if (value instanceof BigInteger) return BigNumber.of((BigInteger) value);
            return BigNumber.of(((Number) value).longValue());
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty()) return BigNumber.ZERO;
            // Numeric strings pass through unchanged, with no conversion between seconds and
            // milliseconds.
            if (s.matches("^-?\\d+$")) {
                return BigNumber.parse(s);
            }
            return parseTimestampString(s);
        }
        return BigNumber.ZERO;
    }

    public static BigNumber parseTimestampString(String s) {
        if (s == null || s.isEmpty()) return BigNumber.ZERO;
        s = s.trim();
        try {
            return BigNumber.of(Instant.parse(s).toEpochMilli());
        } catch (DateTimeParseException e) {
            String iso = s.replace(' ', 'T');
            // Searching from index 10 skips the two hyphens of a yyyy-MM-dd prefix, so only an
            // offset sign after the date stops the appended Z. Text shaped "yyyy-MM-dd HH:mm:ss"
            // becomes "yyyy-MM-ddTHH:mm:ssZ" and is read as UTC.
            if (!iso.endsWith("Z") && iso.indexOf('+', 10) < 0 && iso.indexOf('-', 10) < 0) {
                iso = iso + "Z";
            }
            try {
                return BigNumber.of(Instant.parse(iso).toEpochMilli());
            } catch (DateTimeParseException e2) {
                // Patterns are tried in order against the original s, not the rewritten iso; the
                // first match wins, and a local date-time is taken as UTC.
                String[] patterns = {
                        "yyyy-MM-dd'T'HH:mm:ss",
                        "yyyy-MM-dd'T'HH:mm:ss.SSS",
                        "yyyy-MM-dd HH:mm:ss",
                        "yyyy-MM-dd",
                        "yyyy/MM/dd HH:mm:ss",
                        "yyyy/MM/dd"
                };
                for (String p : patterns) {
                    try {
                        DateTimeFormatter f = DateTimeFormatter.ofPattern(p);
                        if (p.contains("HH") || p.contains("mm")) {
                            LocalDateTime dt = LocalDateTime.parse(s, f);
                            return BigNumber.of(dt.toInstant(ZoneOffset.UTC).toEpochMilli());
                        }
                        // Date-only patterns carry no time fields; take midnight UTC
                        LocalDate date = LocalDate.parse(s, f);
                        return BigNumber.of(date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli());
                    } catch (Exception ignored) {
                    }
                }
                // Unreadable text yields zero, the epoch, rather than an error.
                return BigNumber.ZERO;
            }
        }
    }

    public static String formatTimestamp(BigNumber millis) {
        if (millis == null) return "1970-01-01T00:00:00Z";
        return formatTimestamp(millis.longValue());
    }

    public static String formatTimestamp(long epochMillis) {
        // Instant.toString prints UTC in ISO-8601 form and shows fractional seconds only when they
        // are non-zero.
        return Instant.ofEpochMilli(epochMillis).toString();
    }
}
