package JalmeRen;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.IsoFields;

/**
 * Where the remoting daemon writes its log. The rotation scheme starts a new file every day (1),
 * week (2) or month (3) by putting the date before the file's extension; 0 keeps one file.
 * Without a log file the log goes to CData.JDBC.GoogleAnalytics.Remoting.log in the temporary
 * folder.
 */
public class LogPaths {
    public static final String DEFAULT_LOG_FILE = "CData.JDBC.GoogleAnalytics.Remoting.log";

    /**
     * Indexed by rotation scheme, and slot 0 is never read. The week stamp uses the ISO week-based
     * year, so the last days of December can be stamped with the next year's week 01.
     */
    private static final DateTimeFormatter[] STAMPS = { null, DateTimeFormatter.ofPattern("yyyyMMdd"),
            new DateTimeFormatterBuilder().appendValue(IsoFields.WEEK_BASED_YEAR, 4).appendLiteral('W')
                    .appendValue(IsoFields.WEEK_OF_WEEK_BASED_YEAR, 2).toFormatter(),
            DateTimeFormatter.ofPattern("yyyyMM") };

    public static String resolve(String logFile, int rotationScheme) throws Exception {
        String path = TextUtil.isEmpty(logFile)
                ? new File(System.getProperty("java.io.tmpdir"), DEFAULT_LOG_FILE).getPath() : logFile;
        // Any scheme outside 1..3, negatives included, keeps one unstamped file.
        if (rotationScheme < 1 || rotationScheme >= STAMPS.length) {
            return path;
        }
        String extension = TextUtil.getExtension(path);
        // The date is read at every call in the default time zone, so the name follows the current
        // day.
        String stamp = LocalDate.now().format(STAMPS[rotationScheme]);
        // An underscore and the stamp go in just before the part getExtension returns.
        return path.substring(0, path.length() - extension.length()) + "_" + stamp + extension;
    }
}
