package JalmeRen;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to an analytics API: its address, method and headers. The address is the one given
 * to setUrl, else the "url" input of the settings. The settings' ApiBaseUrl (a connection property,
 * for example http://127.0.0.1:8089) replaces the "https://host" start of every address, so that
 * requests reach a local stand-in; unset, the address stands as it is. The request options
 * (a map, as ConnectionHolder.getRequestOptions gives it) may set a Timeout in seconds and a
 * ProxyServer "host[:port]".
 */
public class HttpRequest {
    private final ResultRecord settings;
    /**
     * Keeps headers in insertion order. Setting a name again replaces its value.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private String url;
    private String method = "GET";
    private int timeout;
    private Proxy proxy = Proxy.NO_PROXY;

    /** The settings give the "url" input and ApiBaseUrl; the options (none when null) Timeout and ProxyServer. */
    public HttpRequest(ResultRecord settings, Object options) throws ApiException {
        // With no settings, an empty record stands in, so url and ApiBaseUrl read as unset.
        this.settings = settings == null ? new ResultRecord() : settings;
        this.url = this.settings.getValue("url");
        Map<?, ?> map = options instanceof Map ? (Map<?, ?>) options : Map.of();
        if (map.get("Timeout") != null) {
            // Seconds to milliseconds: Timeout "30" gives 30000.
            timeout = StringUtils.toInt(map.get("Timeout").toString()) * 1000;
        }
        if (map.get("ProxyServer") != null) {
            String[] server = map.get("ProxyServer").toString().split(":");
            // "proxy:3128" uses port 3128 and a bare host uses 80. Left unresolved, the name is
            // looked up when connecting.
            proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(server[0], server.length > 1 ? StringUtils.toInt(server[1]) : 80));
        }
    }

    public void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setMethod(String method) {
        // The method is upper-cased; empty or null falls back to GET.
        this.method = StringUtils.isEmpty(method) ? "GET" : method.toUpperCase();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        // The live map: changes to it change the request's headers.
        return headers;
    }

    /** The connect and read timeout in milliseconds; 0 waits without end. */
    public int getTimeout() {
        return timeout;
    }

    public Proxy getProxy() {
        return proxy;
    }

    /** The address the request goes to: ApiBaseUrl, when set, in place of the "https://host" start. */
    public String getUrl() throws ApiException {
        if (StringUtils.isEmpty(url)) {
            throw new ApiException("400", "The request has no address: set its url input.");
        }
        String base = settings.getValue("ApiBaseUrl");
        if (StringUtils.isEmpty(base) || !StringUtils.startsWith(url, "https://", true)) {
            return url;
        }
        // The search starts after the scheme, so the first '/' found begins the path.
        int pathStart = url.indexOf('/', "https://".length());
        return base.replaceAll("/+$", "") + (pathStart < 0 ? "" : url.substring(pathStart));
    }
}
