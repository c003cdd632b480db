/*
 * Routes the sockets that JNDI opens for LDAP through a SOCKS proxy chosen per thread. A caller
 * registers its NetworkConfig under its thread id in the shared static map. Every createSocket
 * overload on that thread then builds the socket through createSocket(), which reads the conf's
 * LDAP proxy, before binding and connecting it.
 */
package it.sellatec.ellips.capi.net;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;

/**
 * The socket factory that UrlClient names to JNDI for LDAP: its sockets go through the LDAP proxy
 * of the NetworkConfig that the calling thread registered, as SOCKS, when one is set.
 */
public class CapiSocketFactory extends SocketFactory {

	/**
	 * Static, so all instances handed out by getDefault see the same registrations; the map
	 * accepts no null keys or values.
	 */
	private static final Map<String, NetworkConfig> threadNetworkConfig = new ConcurrentHashMap<String, NetworkConfig>();

	/**
	 * Keyed by thread id, as a string.
	 */
	public static Map<String, NetworkConfig> getThreadNetworkConfig() {
		return threadNetworkConfig;
	}

	/**
	 * JNDI obtains the factory through this static method; a new instance each time is enough, as
	 * all state is static.
	 */
	public static SocketFactory getDefault() {
		return new CapiSocketFactory();
	}

	@Override
	public Socket createSocket() throws IOException {
		// The key is the thread id as a decimal string, so a conf registered by another thread is
		// not seen here.
		NetworkConfig conf = threadNetworkConfig.get(Thread.currentThread().getId() + "");
		if (conf == null || conf.getLdapProxy() == null || conf.getLdapProxy().isEmpty())
			return new Socket();
		// With no port set, the SOCKS proxy is reached on 1080; a port that is not a number throws
		// NumberFormatException.
		int port = 1080;
		if (conf.getLdapProxyPort() != null && !conf.getLdapProxyPort().isEmpty())
			port = Integer.parseInt(conf.getLdapProxyPort());
		// The LDAP proxy value is used as the host name as it stands; the socket comes back
		// unconnected and is connected through the proxy later.
		return new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(conf.getLdapProxy(), port)));
	}

	private Socket connect(InetSocketAddress remote, InetSocketAddress local) throws IOException {
		Socket socket = createSocket();
		// Binding has to come before connect, since a connected socket can no longer be bound.
		if (local != null)
			socket.bind(local);
		socket.connect(remote);
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return connect(new InetSocketAddress(host, port), null);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return connect(new InetSocketAddress(host, port), new InetSocketAddress(localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return connect(new InetSocketAddress(host, port), null);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
			throws IOException {
		return connect(new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
	}
}
