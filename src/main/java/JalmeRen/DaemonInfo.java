package JalmeRen;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/** What the daemon's --version, --build and --nodeid print. */
class DaemonInfo {
    /** The project's version, from the pom.properties that Maven puts in the jar. */
    static String getVersion() throws Exception {
        Properties pom = new Properties();
        try (InputStream in = DaemonInfo.class.getResourceAsStream("/META-INF/maven/jalmeren/googleanalytics-jdbc/pom.properties")) {
            if (in == null) {
                return "unknown (not run from the jar)";
            }
            pom.load(in);
        }
        return pom.getProperty("version");
    }

    /** The build: the version and the UTC time the jar (or the classes folder) was built. */
    static String getBuild() throws Exception {
        File code = new File(DaemonInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd.HHmm");
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        return getVersion() + " build " + stamp.format(new Date(code.lastModified()));
    }

    /** An id of this machine: a digest of its host name and network hardware addresses. */
    static String getNodeId() throws Exception {
        List<String> parts = new ArrayList<String>();
        parts.add(InetAddress.getLocalHost().getHostName());
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nic.getHardwareAddress() != null && !nic.isLoopback()) {
                parts.add(HexFormat.of().formatHex(nic.getHardwareAddress()));
            }
        }
        Collections.sort(parts.subList(1, parts.size()));
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.join("|", parts).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().withUpperCase().formatHex(digest, 0, 8);
    }
}
