/*
 * Declares an empty subtype of BaseSource, adding no members of its own.
 */
package JalmeRen;

public interface AnalyticsSource extends BaseSource {
}
