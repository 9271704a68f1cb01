/*
 * A plain mutable holder shared between the code that sets up an OAuth redirect listener and the
 * code that reads its results; each setter stores its value as given and each getter returns it.
 * The parameter table is the one live map, and the getter returns that same map rather than a
 * copy, so callers fill and read the same entries.
 */
package JalmeRen;

import java.util.Hashtable;

/**
 * The OAuth settings a redirect listener works with: what it looks for (code parameter name,
 * version, grant type) and what the redirect brought (code, tokens, error, all parameters).
 */
public class OAuthSettings {
    /**
     * Defaults to "code"; it is the only field here with a starting value other than null, zero or
     * the empty table.
     */
    private String codeParameterName = "code";
    /**
     * Stays null until set, like every String field here other than the code parameter name.
     */
    private String version;
    private String grantType;
    private String authorizationCode;
    private String accessToken;
    private String refreshToken;
    /**
     * Zero until set.
     */
    private int expiresIn;
    private String error;
    private String errorDescription;
    private String errorUri;
    /**
     * Created once and never replaced, so every getCallbackParameters call returns the same table;
     * as a Hashtable it rejects null keys and null values.
     */
    private final Hashtable<String, String> callbackParameters = new Hashtable<String, String>();

    /** Every named parameter of the redirect with a non-empty value. */
    public Hashtable<String, String> getCallbackParameters() {
        return this.callbackParameters;
    }

    public String getCodeParameterName() {
        return this.codeParameterName;
    }

    public void setCodeParameterName(String name) {
        this.codeParameterName = name;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getGrantType() {
        return this.grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public String getAuthorizationCode() {
        return this.authorizationCode;
    }

    public void setAuthorizationCode(String code) {
        this.authorizationCode = code;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    public void setRefreshToken(String token) {
        this.refreshToken = token;
    }

    /** Seconds the access token lives. */
    public int getExpiresIn() {
        return this.expiresIn;
    }

    public void setExpiresIn(int seconds) {
        this.expiresIn = seconds;
    }

    public String getError() {
        return this.error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorDescription() {
        return this.errorDescription;
    }

    public void setErrorDescription(String description) {
        this.errorDescription = description;
    }

    public String getErrorUri() {
        return this.errorUri;
    }

    public void setErrorUri(String uri) {
        this.errorUri = uri;
    }
}
