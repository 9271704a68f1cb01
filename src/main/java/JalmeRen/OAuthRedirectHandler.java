/*
 * Runs a small HTTP listener that receives an OAuth redirect from the browser and records what its
 * query string carries into the shared OAuthSettings. onData joins chunks until the last one. It
 * then stores the query values as callback parameters and parses the request either for
 * implicit-grant tokens or for an authorization code plus error fields. The reply is the success
 * page, the error page, or a script that moves a URL fragment into the query and reloads, so the
 * next request can be parsed. After the first success, handled stays true and later requests get
 * no reply.
 */
package JalmeRen;

import java.util.Vector;

class OAuthRedirectHandler implements EventListener {
	
	private HttpServer server = null;
	private OAuthSettings settings = null;
	/**
	 * Set by start; cleared by stop, by a success or error reply, or by the exception path in
	 * onData.
	 */
	private boolean busy = false;
	/**
	 * Set true only after a code or token arrives; from then on onData drops later GET requests
	 * without replying.
	 */
	private boolean handled = false;
	private String successPage = "";
	private String errorPage = "";
	/**
	 * Holds the decoded chunks of one request until its last chunk; it is emptied before the
	 * request is parsed.
	 */
	private StringBuilder buffer = new StringBuilder();
	
	public OAuthRedirectHandler(OAuthSettings settings) {
		
		this.server = new HttpServer(this);
		// Timeout and the 64 KiB request cap are set before listening; setTimeout can change the
		// timeout later.
		this.server.setTimeout(3);
		this.server.setMaxRequestSize(65536);
		this.server.setReuseAddress(true);
		
		this.settings = settings;
		
	}
	
	public OAuthSettings getSettings() {
		
		return this.settings;
		
	}
	
	public void setBusy(boolean value) {
		
		this.busy = value;
		
	}
	
	public boolean isBusy() {
		
		return this.busy;
		
	}
	
	public void start() {
		
		// Busy is set first, so isBusy is already true once the server starts listening.
		this.setBusy(true);
		this.server.setListening(true);
	
	}
	
	public void stop() {
		
		this.setBusy(false);
		this.server.shutdown();
		
	}
	
	public void reset() {
		
		this.server.reset();
		
	}
	
	public void setBufferSize(int size) {
		
		this.server.setBufferSize(size);
		
	}
	
	public int getBufferSize() {
		
		return this.server.getBufferSize();
		
	}
	
	public void setServerName(String name) {
		
		this.server.setServerName(name);
		
	}
	
	public String getServerName() {
		
		return this.server.getServerName();
		
	}
	
	public boolean isHandled() {
		
		return this.handled;
		
	}
	
	public boolean isListening() {
		
		return this.server.isListening();
		
	}
	
	public void setTimeout(int value) {
		
		this.server.setTimeout(value);
		
	}
	
	public void sendProtected() {
		
		// Any exception from decryption or setSslCert is caught here and not reported, so the
		// caller gets no result either way.
		try {
			
			String value = "tG4WDTIdlQUMYxUzpgs4KZHM+9Bl/XYAwMgu69SP9F7k99OzcHPKGxIRmQJBUDgAZorJ0HXoKDmVZjDNeaVDOxDpoUwrHp9ywKGlBbo9ZLz1s68egxxMZwItJHOEftvzTA1qTrQPoIADYI3N6iL5EayldWI7cGYcG5UPSX3wJvPFwgxBvpq2OIoTSnsqEq4d42wn5oH5/GvB9+7yio8zPoWJFRhLC0o8TemoA2LrkempiRAUskWDpDM92WoiynLHfmBxj/hQW7bsyWC+5k3q79vQUGh/5icGLYo/MItzdY/McPQYjRgNJbYp++58Jph9USZ9NWwhczxCDNo8FTcwKUr3BCaFjysJgO1+BUGx1ReB8+v00//GBe4geq5kNwYXdZqKx1zpVAmN+hA9hMyOt5FNvmjPn01Rk0nRWGjN4hf+4HkieIRPoOTgIwsUuT2cxDTgwB+/TiY/9zlsszcDw192OTNB5Pra8jms0AXUwABPcleeJqJb6N0epfco+pexwS3I/pku6Kl97vVNjWmzaByc/LSDSD3jD4Adasq7xHhgFPJSFBsSKpzqXLC6V2rr7uR1o1WByhG9rJplaNmYuQK8DIWAriO7aImXdse7uhirk+a1qvaYV3egWKvXlUO9Zj7s+3jOy3H1Z/Mg4W93hHEl3qrmkBpBZdGhSsZIy4FCKLTPyrYFJKoLAra3BUIL873hBSpZr5jLa2A4L8MIZ4GghbfmjW+Xr/2xnteMQ4KHYcPxP699c8EliT1hBGcGFM+RYe/IGNczLTvoaHG/JEOFjTuAA0S2Qu85vb81iXtvVDVo+4l+0NFWOlO1GCdWY83NpYsbZ/0pAiAPLpxlWvmFHjS9FgbqKtw6kqnKAkqP/QPA8LoeIr87uIKc2+WOh3ZC2tnk2AZJhgjYbYQVUFrD2Qou8LRkBHuFDet8L0grJxehY5cWMB6nU78DFn7ZxFJ7Vr+5fFkRcPGSOc7SahsU98e02rzHgCjSQIWV+eIpN5HSOLJqh+Jv4kNV5UiCnxEC0Num7t4fADRB1emPn0RpdS24J25/IMhn1hqowZoX/4qS1IUPIA/q+v1W7+ZJJrQuXBw0O6dfon4FMFVkIBiN/BoQTjn4rU4KWV5+vjzkjyb8QFDBI+RyvSpzIf1+bOjmNrwD3tsariVTDAp+NvZWiAchhnEpkvTnh1vCKpWmgzsJvkT6+R6eazL/bpohBV3WVbrzXFMIr8iOGSWn25mv8MbUiJjgUsefMzP7/Its4IG7q+PIMjXCKKrq+mOTIEMuM1ICJ52uzOa6dW3C0wmlrcFd1l4TvgrYIrsvgEZo4IqFhDBOav2nTq++nPHe4EvgdBpkcZBY3tuNQzTc2+HIfj+1/YK9eAHk5TeBjF5UfyRQW4tLe4Xj8o2S9U23i9nyMbTQQW+v9YbsgccOGj9+/5B4ZLWLoKrChip0mrBrejmjzAa7BS30iFzliRqZpr7X/FB9a9mfGglfUjLF1CRlZU7KjMcTp6UuRBFTNpENvQFwyHm0ZdMaS+dYn4y1Z2omB5JTxU7KzJEMxsVvriACjEJuLH3tfc2wCFUW5SwSxghM5uxAmCqEoEej7D0wsMS6deoxZ5WFDrI64eX8sG9MB5UJen/OBAVuooAdTM7QJbL2B2U99EHzqZi9+TFARvSjNTEk9eFxz2qOXRj+RPOvmnzAuoskJ1W4qisRTEL+TJNIkYzWQUqRP1DdoaplmBQ30w0ZjszVREol7E54wAC0ffMU0kntczO0G0Ej4yZHiKkDVa374c5O5wZN8oMtThsBy8886UOk+mVw3IupH2O55xf+chnEvIVYdVVR0VYfktXJO0ASsfeWDHMn1EgSl8EK82VIb348CoINAZWmUtSWNMpp0RvbkRamhMCvNwts8p7vPEetm5LeP8UMc5uvm8VYcWfm3zWSp1kC7tFUnXiBCKj8ItwHtcTZO59h18F7f/e1sVQnQlw7fXJWixuZbmpn2Md1XOC+SfiQHRVKiA==";
			byte[] key = new byte[] { 'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l', 'd', 'e', 'r' };
			
			// Decrypts the embedded value with the key bytes turned into a string and passes the
			// result to the server as certificate data.
			byte[] bytes = Ciphers.decrypt(StringUtils.bytesToString(key), value);
			
			this.server.setSslCert(7, bytes, "test", "*");
			
		}
		catch (Exception ex) {
			
		}
		
	}
	
	public void setSuccessPage(String page) {
		
		this.successPage = page;
		
	}
	
	public void setErrorPage(String page) {
		
		this.errorPage = page;
		
	}
	
	private String extractCodeFromQuery(String request) {
		
		int queryStart = request.indexOf('?');
		
		// queryStart > 0 also skips a request that begins with '?'; a request without '?' returns
		// empty.
		if (queryStart > 0) {
			
			// The flag is matched anywhere in the request; when it is present, each decoded value
			// is also unescaped.
			boolean rssBus = request.contains("&rssbus=true");			
			// The query runs from after '?' to the next space, so "GET /cb?code=abc&state=x
			// HTTP/1.1" yields "code=abc&state=x". With no space after it, substring throws and
			// onData's catch sends an ERROR reply.
			String query = request.substring(request.indexOf('?') + 1, request.indexOf(' ', queryStart));
			Vector parameterNames = new Vector();
			Vector parameterValues = new Vector();
			try {
				// Split errors are ignored, and the loop uses whatever the vectors hold.
				StringUtils.splitPairs(query, parameterNames, parameterValues, 1, new String[] { "&", "=" }, true);
			}
			catch (ApiException e1) {
				
				// NOP
				
			}
			
			for (int i = 0; i < parameterNames.size(); i++) {
				
				String name = (String) parameterNames.get(i);
				String value = (String) parameterValues.get(i);
			
				// Pairs without a name are skipped.
				if (StringUtils.isEmpty(name)) continue;
				
				String literal = value;
				// If decoding fails, the raw value is kept; if only unescaping fails, the decoded
				// value is kept.
				try {
					
					literal = StringUtils.urlDecode(value);
					
					if (rssBus) {
					
						literal = StringUtils.unescape(literal);
					
					}
					
				}
				catch (Exception e) {
					
					// NOP
					
				}
				
				// The first pair whose name equals the configured code name, case-sensitively,
				// ends the scan. Error fields before it are stored; fields after it are not read.
				if (this.settings.getCodeParameterName().equals(name)) {
					
					this.settings.setAuthorizationCode(literal);
					
					return literal;
					
				}
				else if (name.equals("error")) {
					
					this.settings.setError(literal);
				
				}
				else if (name.equals("error_description")) {
					
					this.settings.setErrorDescription(literal);
						
				}
				else if (name.equals("error_uri")) {
					
					this.settings.setErrorUri(literal);
						
				}
				
			}
			
		}

		// Empty means no code, which onData answers with the error page or the fragment script.
		return "";
		
	}
	
	private void storeQueryParams(String request) {
		
		int queryStart = request.indexOf('?');
		
		if (queryStart > 0) {
			
			String query = request.substring(request.indexOf('?') + 1, request.indexOf(' ', queryStart));
			Vector parameterNames = new Vector();
			Vector parameterValues = new Vector();
			try {
				StringUtils.splitPairs(query, parameterNames, parameterValues, 1, new String[] { "&", "=" }, true);
			}
			catch (ApiException e1) {
				
				// NOP
				
			}
			
			for (int i = 0; i < parameterNames.size(); i++) {
				
				String name = (String) parameterNames.get(i);
				String value = (String) parameterValues.get(i);
			
				// Unlike the code parser, this skips pairs with an empty value but keeps pairs
				// with an empty name.
				if (StringUtils.isEmpty(value)) continue;
				
				// A value that fails URL decoding is stored raw.
				try {
				
					value = StringUtils.urlDecode(value);
					
				}
				catch (ApiException e) {
					
					// NOP
					
				}
				this.settings.getCallbackParameters().put(name, value);
				
			}
			
		}
		
	}
	
	private String parseImplicitTokens(String request) {
		
		String accessToken = "";
		int queryStart = request.indexOf('?');
		// The version defaults to "1.0", so tokens are parsed only when it equals "2.0" exactly.
		String apiVersion = StringUtils.defaultIfEmpty(this.settings.getVersion(), "1.0");
		
		if (apiVersion.equals("2.0") && queryStart > 0) {
			
			boolean rssBus = request.indexOf("&rssbus=true") > -1;
			
			String query = request.substring(request.indexOf('?') + 1, request.indexOf(' ', queryStart));
			Vector parameterNames = new Vector();
			Vector parameterValues = new Vector();
			try {
				StringUtils.splitPairs(query, parameterNames, parameterValues, 1, new String[] { "&", "=" }, true);
			}
			catch (ApiException e1) {
				
				// NOP
				
			}
			
			for (int i = 0; i < parameterNames.size(); i++) {
				
				String name = (String) parameterNames.get(i);
				String value = (String) parameterValues.get(i);
			
				String literal = value;
				try {
					
					literal = StringUtils.urlDecode(value);
					
				}
				catch (Exception e) {
					
					// A value that fails URL decoding drops the whole pair.
					continue;
					
				}
				
				if (name.equals("access_token")) {
					
					accessToken = literal;
					
					// Under rssbus the stored token is unescaped while the returned token is only
					// decoded; if unescaping fails, nothing is stored, but the returned token is
					// still non-empty.
					if (rssBus) {
						
						try {
							
							this.settings.setAccessToken(StringUtils.unescape(literal));
							
						}
						catch (Exception e) {
							
						}
						
					}
					else {
					
						this.settings.setAccessToken(literal);
					
					}
					
				}
					
				if (name.equals("refresh_token")) {
					
					this.settings.setRefreshToken(literal);
					
				}
				
				if (name.equals("expires_in")) {
					
					try {
						
						this.settings.setExpiresIn(StringUtils.parseInt(literal, -1));
						
					}
					catch (Exception e) {
						
					}
					
				}
			}
			
		}
		
		// The decoded access_token of the last such pair, or empty; a refresh_token alone does not
		// count as success.
		return accessToken;
		
	}

	/**
	 * Only onData drives this handler; the other listener callbacks are left empty.
	 */
	@Override
	public void onHeader(String connectionId, int headerSize,
			 String headerOctets) {

	}

	@Override
	public void onFlags(String connectionId, int streamId, boolean[] flags) {

	}

	@Override
	public void onData(String connectionId, byte[] data, boolean lastChunk) {
		
		try {
			
			// Empty chunks are ignored even when marked last, so the buffered request waits for a
			// later non-empty last chunk.
			if (data.length <= 0) return;
		
			String chunk = StringUtils.decode(data, "UTF-8");
		
			this.buffer.append(chunk);
			
			if (lastChunk) {
		
				String request = this.buffer.toString();
				// Cleared before any check, so a request that is rejected below does not carry
				// into the next one.
				this.buffer.setLength(0);
				
				// Only GET requests are answered; other methods and favicon fetches get no reply.
				if (!request.startsWith("GET ")) return;
				if (StringUtils.contains(request, "favicon.ico", true)) return;
			
				// After a successful redirect, later GET requests get no response at all.
				if (this.handled) return;
			
				// provide permission granted message.
				String headers = "HTTP/1.1 200 OK\r\n"
					+ "Content-Type: text/html\r\n";
			
				// Text.
				String content = "";
			
				// Non-empty query values are recorded before the grant-specific parsing, whatever
				// its outcome.
				this.storeQueryParams(request);
			
				String accessToken = "";
				// The implicit path needs version 2.0 and grant type implicit, both compared
				// case-insensitively; anything else looks for an authorization code.
				if (StringUtils.equalsIgnoreCase(this.getSettings().getVersion(), "2.0")
					&& StringUtils.equalsIgnoreCase(this.getSettings().getGrantType(), "implicit")) {
			
					// Handle implicit grant (tokens issued in fragment part).
					accessToken = this.parseImplicitTokens(request);
			
				}
				else {
					
					accessToken = this.extractCodeFromQuery(request);
					
				}
				
				if (StringUtils.isEmpty(accessToken)) {

					// A request that was already rewritten by the script below, or that carries an error, gets the error page.
					if (request.contains("&redirect=1") || request.contains("error=")) {
				
						// Invalid authentication token. 
						content = this.errorPage;
						// Content-Length is the byte count of the UTF-8 the server sends.
						headers += ("Content-Length: " + StringUtils.toBytes(content).length + "\r\n" + "\r\n");
						headers = headers + content;

						// handled stays false, so a later redirect can still succeed; busy is
						// cleared because this reply ends the exchange.
						this.handled = false;
						this.server.send(connectionId, headers);
						
						this.setBusy(false);
						return;
					
					}
					else {
					
						// No token received; move fragment parameters into the query.
						content = "<script lang='javascript'>"
							+ "var url = window.location.toString();"
							+ "if (url.indexOf(\"#\") > -1) {"
							+ "url = url + \"&redirect=1\";"
							+ "window.location=url.replace(/#/, \"?\");" 
							+ "}"
							+ "</script>";
						// Character count equals byte count here because the script is all ASCII.
						headers += ("Content-Length: "
							+ content.length() + "\r\n" + "\r\n");
						headers = headers + content;
						this.server.send(connectionId, headers);
						// Busy stays set while the script reloads the page with the fragment moved
						// into the query; if the URL has no '#', the script does nothing and no
						// further request follows.
						return;
					
					}
				
				}
				else {
			
					// Yes; HTML page to display.
					content = this.successPage;
					headers += ("Content-Length: " + StringUtils.toBytes(content).length + "\r\n" + "\r\n");
					headers = headers + content;
			
					// handled is set before send, so even if send throws, later requests stay
					// blocked.
					this.handled = true;
					this.server.send(connectionId, headers);
			
				}
			
				this.setBusy(false);
			
			}
		
		}
		catch (Exception e) {
			
			this.setBusy(false);
			// This reply is a bare "ERROR:" text with no HTTP status line, sent on the same
			// connection.
			this.server.send(connectionId, "ERROR:" + e.getMessage());
			
		}

	}

	@Override
	public void onTrailer(String connectionId, int headerSize,
			 String headerOctets) {

	}

	@Override
	public void onComplete(String connectionId, int streamId, String reason) {

	}

	@Override
	public void onOpen(String connectionId) {

	}

	@Override
	public void onError(String connectionId, String reason) {

	}

	@Override
	public void onFrame(String connectionId, byte[] headerData,
			String headerFields, String pseudoHeaders, String trailerFields,
			boolean[] flags) {

	}

	@Override
	public void onRequest(String connectionId, String methodName,
			String resourcePath, int[] connectionInfo,
			String[] requestHeaderNames, String[] requestHeaderValues,
			String[] requestBody) {

	}
	
}
