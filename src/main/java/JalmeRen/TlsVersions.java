package JalmeRen;

/**
 * The TLS versions the JDK knows, as parallel arrays: flags[i] is the mask bit of the protocol
 * named names[i] (the JSSE name), in ascending version order.
 */
public class TlsVersions {
    /**
     * Distinct bits, so versions combine by OR: TLSv1.2 with TLSv1.3 gives 12.
     */
    public static final int[] flags = { 1, 2, 4, 8 };
    public static final String[] names = { "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };
}
