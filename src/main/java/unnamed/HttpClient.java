/*
 * Holds an HTTP client configuration read field by field from a mutable ClientBuilder, whose
 * constructors fill either defaults or a copy of an existing client. When no SSL socket factory is
 * supplied and a connection spec uses TLS, the client constructor builds one from the platform's
 * default X509 trust manager and derives a certificate chain cleaner from the same trust manager.
 * It then rebuilds the certificate pinner if the pinner's cleaner differs from this one. The
 * static block installs an Internal implementation as Internal.instance, covering lenient header
 * adds, pooled connection lookup and moving an allocation onto a shared multiplexed connection.
 */
package unnamed;

import java.io.IOException;
import java.lang.ref.Reference;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpClient implements Cloneable {

	/**
	 * Protocol preference order is HTTP/2 before HTTP/1.1; each default builder assigns this same
	 * list.
	 */
	public static final List<Protocol> DEFAULT_PROTOCOLS = Util.immutableList(Protocol.HTTP_2, Protocol.HTTP_1_1);

	/**
	 * The constructor scans these specs for a TLS one to decide whether it must build its own SSL
	 * socket factory.
	 */
	public static final List<ConnectionSpec> DEFAULT_CONNECTION_SPECS = Util.immutableList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS);

	public final Dispatcher dispatcher;
	public final Proxy proxy;
	public final List<Protocol> protocols;
	public final List<ConnectionSpec> connectionSpecs;
	public final List<Interceptor> interceptors;
	public final List<Interceptor> networkInterceptors;
	public final EventListener.Factory eventListenerFactory;
	public final ProxySelector proxySelector;
	public final CookieJar cookieJar;
	public final InternalCache internalCache;
	public final SocketFactory socketFactory;
	public final SSLSocketFactory sslSocketFactory;
	public final CertificateChainCleaner certificateChainCleaner;
	public final HostnameVerifier hostnameVerifier;
	public final CertificatePinner certificatePinner;
	public final Authenticator proxyAuthenticator;
	public final Authenticator authenticator;
	public final ConnectionPool connectionPool;
	public final Dns dns;
	public final boolean followSslRedirects;
	public final boolean followRedirects;
	public final boolean retryOnConnectionFailure;
	public final int callTimeout;
	public final int connectTimeout;
	public final int readTimeout;
	public final int writeTimeout;
	public final int pingInterval;

	public HttpClient() {
		this(new ClientBuilder());
	}

	public HttpClient(ClientBuilder builder) {
		this.dispatcher = builder.dispatcher;
		this.proxy = builder.proxy;
		// Protocols and connection specs are assigned as given, while the two interceptor lists
		// pass through Util.immutableList.
		this.protocols = builder.protocols;
		this.connectionSpecs = builder.connectionSpecs;
		this.interceptors = Util.immutableList(builder.interceptors);
		this.networkInterceptors = Util.immutableList(builder.networkInterceptors);
		this.eventListenerFactory = builder.eventListenerFactory;
		this.proxySelector = builder.proxySelector;
		this.cookieJar = builder.cookieJar;
		this.internalCache = builder.internalCache;
		this.socketFactory = builder.socketFactory;

		// TLS is needed if any of the connection specs uses it
		boolean isTLS = false;
		// With an empty spec list isTLS stays false, so no default SSL factory is built.
		for (ConnectionSpec spec : connectionSpecs) {
			isTLS = isTLS || spec.tls;
		}

		// A supplied factory is kept together with the builder's cleaner, which may be null; with
		// neither a factory nor a TLS spec both stay null and platform configuration below is
		// skipped.
		if (builder.sslSocketFactory != null || !isTLS) {
			this.sslSocketFactory = builder.sslSocketFactory;
			this.certificateChainCleaner = builder.certificateChainCleaner;
		} else {
			X509TrustManager trustManager;
			try {
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the system's default trust anchors.
				trustManagerFactory.init((KeyStore) null);
				TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
				// Exactly one trust manager, of the X509 kind, is required; zero, several or a
				// non-X509 one ends construction instead of choosing among them.
				if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
					throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
				}
				trustManager = (X509TrustManager) trustManagers[0];
			} catch (GeneralSecurityException e) {
				// Security provider failures become the error built by Util.assertionError, which
				// is thrown so construction cannot continue without TLS.
				throw Util.assertionError("No System TLS", e);
			}
			Platform platform;
			SSLSocketFactory tlsSocketFactory;
			try {
				platform = Platform.PLATFORM;
				SSLContext sslContext = platform.getSSLContext();
				// Only the trust manager is installed; null key managers and a null SecureRandom
				// select the context's defaults.
				sslContext.init(null, new TrustManager[]{ trustManager }, null);
				tlsSocketFactory = sslContext.getSocketFactory();
			} catch (GeneralSecurityException e) {
				throw Util.assertionError("No System TLS", e);
			}
			this.sslSocketFactory = tlsSocketFactory;
			// The cleaner comes from the same trust manager the context was initialised with.
			this.certificateChainCleaner = platform.buildCertificateChainCleaner(trustManager);
		}

		if (sslSocketFactory != null) {
			// Runs for supplied and built factories alike.
			Platform.PLATFORM.configureSslSocketFactory(sslSocketFactory);
		}

		this.hostnameVerifier = builder.hostnameVerifier;
		CertificatePinner pinner = builder.certificatePinner;
		CertificateChainCleaner cleaner = certificateChainCleaner;
		// The builder's pinner is kept when its cleaner equals this client's; otherwise a new
		// pinner with the same pins and this client's cleaner is made. The pinner must be
		// non-null, since its fields are read directly.
		this.certificatePinner = Util.equal(pinner.certificateChainCleaner, cleaner) ? pinner : new CertificatePinner(pinner.pins, cleaner);
		this.proxyAuthenticator = builder.proxyAuthenticator;
		this.authenticator = builder.authenticator;
		this.connectionPool = builder.connectionPool;
		this.dns = builder.dns;
		this.followSslRedirects = builder.followSslRedirects;
		this.followRedirects = builder.followRedirects;
		this.retryOnConnectionFailure = builder.retryOnConnectionFailure;
		this.callTimeout = builder.callTimeout;
		this.connectTimeout = builder.connectTimeout;
		this.readTimeout = builder.readTimeout;
		this.writeTimeout = builder.writeTimeout;
		this.pingInterval = builder.pingInterval;
		// The null checks run after every field is set, so a null entry fails construction with
		// the whole list in the message.
		if (interceptors.contains(null)) {
			throw new IllegalStateException(StringUtils.builder("Null interceptor: ").append(interceptors).toString());
		}
		if (networkInterceptors.contains(null)) {
			throw new IllegalStateException(StringUtils.builder("Null network interceptor: ").append(networkInterceptors).toString());
		}
	}

	static {
		// A static initialiser runs before any constructor, so Internal.instance is set before the
		// first HttpClient exists.
		Internal.instance = new Internal() {
			@Override
			public void addLenient(Headers.Builder builder, String name, String value) {
				// Names and values alternate in one flat list; only the value is trimmed.
				builder.namesAndValues.add(name);
				builder.namesAndValues.add(value.trim());
			}

			@Override
			public RealConnection get(ConnectionPool pool, Address address, StreamAllocation streamAllocation, Route route) {
				// Returns the first eligible pooled connection after acquiring it for the
				// allocation; returns null when the pool is empty or nothing matches.
				for (RealConnection connection : pool.connections) {
					if (connection.isEligible(address, route)) {
						streamAllocation.acquire(connection, true);
						return connection;
					}
				}
				return null;
			}

			@Override
			public Socket deduplicate(ConnectionPool pool, Address address, StreamAllocation streamAllocation) {
				for (RealConnection connection : pool.connections) {
					// Matches another multiplexed connection for the same address, checked with a
					// null route, that is not the allocation's current connection.
					if (connection.isEligible(address, null) && connection.isMultiplexed()
							&& connection != streamAllocation.connection()) {
						// Move the only allocation of the current connection over to the shared one
						if (streamAllocation.codec != null || streamAllocation.connection.allocations.size() != 1) {
							// Reached when a codec is active or the current connection carries
							// zero or several allocations.
							throw new IllegalStateException();
						}
						// The reference is captured before deallocate so it can be added to the
						// shared connection afterwards.
						Reference<StreamAllocation> onlyAllocation = streamAllocation.connection.allocations.get(0);
						Socket socket = streamAllocation.deallocate(true, false, false);
						// Pointing the allocation at the shared connection and adding its
						// reference there completes the move; deallocate's socket is returned to
						// the caller.
						streamAllocation.connection = connection;
						connection.allocations.add(onlyAllocation);
						return socket;
					}
				}
				return null;
			}

			@Override
			public IOException timeoutExit(Call call, IOException e) {
				// Every Call passed here must be a RealCall, or the cast throws
				// ClassCastException.
				return ((RealCall) call).timeoutExit(e);
			}
		};
	}

	/**
	 * Mutable settings read by the HttpClient constructor; interceptor lists are final, so entries
	 * are added to them rather than the lists being replaced.
	 */
	public static final class ClientBuilder {
		public final List<Interceptor> interceptors = new ArrayList<>();
		public final List<Interceptor> networkInterceptors = new ArrayList<>();
		public Dispatcher dispatcher;
		public Proxy proxy;
		public List<Protocol> protocols;
		public List<ConnectionSpec> connectionSpecs;
		public EventListener.Factory eventListenerFactory;
		public ProxySelector proxySelector;
		public CookieJar cookieJar;
		public InternalCache internalCache;
		public SocketFactory socketFactory;
		public SSLSocketFactory sslSocketFactory;
		public CertificateChainCleaner certificateChainCleaner;
		public HostnameVerifier hostnameVerifier;
		public CertificatePinner certificatePinner;
		public Authenticator proxyAuthenticator;
		public Authenticator authenticator;
		public ConnectionPool connectionPool;
		public Dns dns;
		public boolean followSslRedirects;
		public boolean followRedirects;
		public boolean retryOnConnectionFailure;
		public int callTimeout;
		public int connectTimeout;
		public int readTimeout;
		public int writeTimeout;
		public int pingInterval;

		/**
		 * Proxy, internalCache, sslSocketFactory and certificateChainCleaner stay null, so a
		 * client built from these defaults derives its own TLS setup.
		 */
		public ClientBuilder() {
			dispatcher = new Dispatcher();
			protocols = DEFAULT_PROTOCOLS;
			connectionSpecs = DEFAULT_CONNECTION_SPECS;
			eventListenerFactory = new FixedEventListenerFactory(EventListener.NONE);
			proxySelector = ProxySelector.getDefault();
			// ProxySelector.getDefault may return null, so a NullProxySelector keeps the field
			// non-null.
			if (proxySelector == null) {
				proxySelector = new NullProxySelector();
			}
			cookieJar = CookieJar.NO_COOKIES;
			socketFactory = SocketFactory.getDefault();
			hostnameVerifier = OkHostnameVerifier.INSTANCE;
			certificatePinner = CertificatePinner.DEFAULT;
			proxyAuthenticator = Authenticator.NONE;
			authenticator = Authenticator.NONE;
			connectionPool = new ConnectionPool();
			dns = Dns.SYSTEM;
			followSslRedirects = true;
			followRedirects = true;
			retryOnConnectionFailure = true;
			// Call timeout and ping interval start at 0, and the connect, read and write timeouts
			// at 10000.
			callTimeout = 0;
			connectTimeout = 10000;
			readTimeout = 10000;
			writeTimeout = 10000;
			pingInterval = 0;
		}

		/**
		 * Copies the client's derived sslSocketFactory and cleaner too, so a client built from
		 * this builder takes the supplied-factory branch and reuses them; interceptors are
		 * appended to the builder's fresh lists.
		 */
		public ClientBuilder(HttpClient okHttpClient) {
			this.dispatcher = okHttpClient.dispatcher;
			this.proxy = okHttpClient.proxy;
			this.protocols = okHttpClient.protocols;
			this.connectionSpecs = okHttpClient.connectionSpecs;
			this.interceptors.addAll(okHttpClient.interceptors);
			this.networkInterceptors.addAll(okHttpClient.networkInterceptors);
			this.eventListenerFactory = okHttpClient.eventListenerFactory;
			this.proxySelector = okHttpClient.proxySelector;
			this.cookieJar = okHttpClient.cookieJar;
			this.internalCache = okHttpClient.internalCache;
			this.socketFactory = okHttpClient.socketFactory;
			this.sslSocketFactory = okHttpClient.sslSocketFactory;
			this.certificateChainCleaner = okHttpClient.certificateChainCleaner;
			this.hostnameVerifier = okHttpClient.hostnameVerifier;
			this.certificatePinner = okHttpClient.certificatePinner;
			this.proxyAuthenticator = okHttpClient.proxyAuthenticator;
			this.authenticator = okHttpClient.authenticator;
			this.connectionPool = okHttpClient.connectionPool;
			this.dns = okHttpClient.dns;
			this.followSslRedirects = okHttpClient.followSslRedirects;
			this.followRedirects = okHttpClient.followRedirects;
			this.retryOnConnectionFailure = okHttpClient.retryOnConnectionFailure;
			this.callTimeout = okHttpClient.callTimeout;
			this.connectTimeout = okHttpClient.connectTimeout;
			this.readTimeout = okHttpClient.readTimeout;
			this.writeTimeout = okHttpClient.writeTimeout;
			this.pingInterval = okHttpClient.pingInterval;
		}
	}
}
