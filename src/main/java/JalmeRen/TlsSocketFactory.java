/*
 * Wraps an SSLSocketFactory so each SSL socket it creates gets the configured cipher suites and
 * TLS versions. Every createSocket overload delegates, casts the result to SSLSocket and runs
 * configureSocket before returning it. Cipher suites come from a semicolon-separated string, where
 * null, empty or "*" keeps the delegate's defaults. The protocol mask is matched against the
 * TlsVersions flags and narrowed to the versions the socket supports.
 */
package JalmeRen;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class TlsSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory delegate = null;
	private String[] cipherSuites = null;
	private int protocolMask = 0;

	public TlsSocketFactory(String cipherSuites, int tlsProtocolMask, SSLSocketFactory delegate) {

		if (delegate == null) {
			// Without a delegate, the platform's default factory is used.
			this.delegate = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		else {
			this.delegate = delegate;
		}

		if (cipherSuites != null && cipherSuites.length() > 0 && !cipherSuites.equalsIgnoreCase("*")) {

			// Names are split as given, with no trimming, so "A; B" keeps a leading space on the
			// second name.
			this.cipherSuites = cipherSuites.split(";");

		}

		// Zero leaves the socket's protocol list as the delegate set it.
		this.protocolMask = tlsProtocolMask;

	}

	public TlsSocketFactory() {

		this(null, 0, null);

	}	
	
	public static String[] filterProtocols(int protocolMask, String[] supportedProtocols) {
		
		Vector protocols = new Vector();
		StringBuilder enabledNames = new StringBuilder();
		
		// flags[i] and names[i] describe the same version, so the result follows the TlsVersions
		// table order. If the mask sets two versions but the socket supports only one, just that
		// name is returned.
		for (int i = 0; i < TlsVersions.flags.length; i++) {
				
			// Is TLS version enabled in configuration?
			if ((protocolMask & TlsVersions.flags[i]) != 0) { 
		
				int before = enabledNames.length();
				
				for (int j = 0; j < supportedProtocols.length; j++) {
				
					if (TlsVersions.names[i].equals(
						supportedProtocols[j])) {
						
						protocols.addElement(TlsVersions.names[i]);
						enabledNames.append(
							enabledNames.length() > 0
								? "; " + TlsVersions.names[i]
								: TlsVersions.names[i]);
							
						break;

					}
					
				}
				
				if (before == enabledNames.length()) { 

				}

			}

		}
		
		// Throws when no requested version is supported; configureSocket does not catch it, so the
		// exception leaves createSocket after the delegate has already made the socket.
		if (enabledNames.length() == 0) {
			
			Exception e = new Exception("The specified TLS versions are not supported in this runtime environment.");
			throw new CodecException(e);
			
		}

		return (String[])protocols.toArray(new String[protocols.size()]);
		
	}

	/**
	 * Reports the delegate's list, not the configured subset.
	 */
	public String[] getDefaultCipherSuites() {

		return this.delegate.getDefaultCipherSuites();

	}

	public String[] getSupportedCipherSuites() {

		return this.delegate.getSupportedCipherSuites();

	}

	private void configureSocket(SSLSocket socket) {

		if (this.cipherSuites != null && this.cipherSuites.length > 0) {

			// setEnabledCipherSuites throws IllegalArgumentException if a configured suite is not
			// supported.
			socket.setEnabledCipherSuites(this.cipherSuites);

		}
		
		// Filter against configured tls versions.
		if (this.protocolMask != 0) {
			
			String[] enabledVersions = TlsSocketFactory.filterProtocols(this.protocolMask, 
				socket.getSupportedProtocols());
					
			if (enabledVersions != null && enabledVersions.length > 0) {
				
				socket.setEnabledProtocols(enabledVersions);
				
			}

		}

	}

	/**
	 * Layers TLS over an existing socket; autoClose is passed through to the delegate unchanged.
	 */
	public Socket createSocket(Socket s, String host, int port,
			boolean autoClose) throws IOException {

		SSLSocket socket = (SSLSocket) this.delegate.createSocket(s, host,
				port, autoClose);

		this.configureSocket(socket);

		return socket;

	}

	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {

		SSLSocket socket = (SSLSocket) this.delegate.createSocket(host, port);

		this.configureSocket(socket);

		return socket;

	}

	public Socket createSocket(String host, int port, InetAddress localHost,
			int localPort) throws IOException, UnknownHostException {

		SSLSocket socket = (SSLSocket) this.delegate.createSocket(host, port,
				localHost, localPort);

		this.configureSocket(socket);

		return socket;

	}

	public Socket createSocket(InetAddress host, int port) throws IOException {

		SSLSocket socket = (SSLSocket) this.delegate.createSocket(host, port);

		this.configureSocket(socket);

		return socket;

	}

	public Socket createSocket(InetAddress address, int port,
			InetAddress localAddress, int localPort) throws IOException {

		SSLSocket socket = (SSLSocket) this.delegate.createSocket(address, port,
				localAddress, localPort);

		this.configureSocket(socket);

		return socket;

	}

}
