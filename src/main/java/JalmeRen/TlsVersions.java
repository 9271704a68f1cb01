package JalmeRen;

import java.util.*;

public class TlsVersions {
    public static int[] flags;
    public static String[] names;
}
