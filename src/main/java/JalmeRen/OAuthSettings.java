package JalmeRen;

import java.util.*;

public class OAuthSettings {
    public Hashtable<String,String> getCallbackParameters() { throw new UnsupportedOperationException(); }
    public String getCodeParameterName() { throw new UnsupportedOperationException(); }
    public String getGrantType() throws Exception { throw new UnsupportedOperationException(); }
    public String getVersion() { throw new UnsupportedOperationException(); }
    public void setAccessToken(String p0) { throw new UnsupportedOperationException(); }
    public void setAuthorizationCode(String p0) { throw new UnsupportedOperationException(); }
    public void setError(String p0) { throw new UnsupportedOperationException(); }
    public void setErrorDescription(String p0) { throw new UnsupportedOperationException(); }
    public void setErrorUri(String p0) { throw new UnsupportedOperationException(); }
    public void setExpiresIn(int p0) throws Exception { throw new UnsupportedOperationException(); }
    public void setRefreshToken(String p0) { throw new UnsupportedOperationException(); }
}
