package JalmeRen;

/** Base of the data sources; it declares nothing. */
public interface BaseSource {
}
