package JalmeRen;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * A calendar date that can be moved in place. Its text is yyyy-MM-dd.
 */
public class DateValue {
    private LocalDate date;

    private DateValue(LocalDate date) {
        this.date = date;
    }

    public DateValue(int year, int month, int day) throws FunctionException {
        try {
            this.date = LocalDate.of(year, month, day);
        } catch (Exception ex) {
            throw new FunctionException("500", "The date " + year + "-" + month + "-" + day + " is not valid.");
        }
    }

    public static DateValue today() {
        return new DateValue(LocalDate.now());
    }

    public static DateValue now() {
        return today();
    }

    /**
     * Reads yyyy-MM-dd (anything after the date is ignored), yyyyMMdd, "today", "yesterday" and
     * "NdaysAgo".
     */
    public static DateValue parse(String text) throws FunctionException {
        String value = text == null ? "" : text.trim();
        String lower = value.toLowerCase();
        try {
            if (lower.equals("today")) {
                return today();
            }
            if (lower.equals("yesterday")) {
                return new DateValue(LocalDate.now().minusDays(1));
            }
            if (lower.endsWith("daysago")) {
                return new DateValue(LocalDate.now().minusDays(Integer.parseInt(lower.substring(0, lower.length() - 7))));
            }
            if (value.matches("\\d{8}")) {
                return new DateValue(LocalDate.parse(value, DateTimeFormatter.BASIC_ISO_DATE));
            }
            return new DateValue(LocalDate.parse(value.length() > 10 ? value.substring(0, 10) : value));
        } catch (Exception ex) {
            throw new FunctionException("500", "The value '" + text + "' is not a valid date.");
        }
    }

    public void addDays(int days) {
        date = date.plusDays(days);
    }

    public void shift(int days) {
        addDays(days);
    }

    public void addMonths(int months) {
        date = date.plusMonths(months);
    }

    public String format() {
        return toString();
    }

    /** Formats with a java.time pattern; a null pattern gives yyyy-MM-dd. */
    public String format(String pattern) {
        return pattern == null ? toString() : date.format(DateTimeFormatter.ofPattern(pattern));
    }

    @Override
    public String toString() {
        return date.toString();
    }
}
