package it.sellatec.ellips.capi.http.arubautils;

import com.github.markusbernhardt.proxy.ProxySearch;
import com.github.markusbernhardt.proxy.selector.misc.BufferedProxySelector;

import java.net.Authenticator;
import java.net.ProxySelector;
import java.net.URI;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkConfig implements KeyStore.LoadStoreParameter{
	
	private String proxyType = "direct";
	private String proxy ="";
	private String proxyPort =""; 
	private String userProxy = "";
	private String passwordProxy ="";
	
	private String ldapProxyType= "direct";
	private String ldapProxy ="";
	private String ldapProxyPort =""; 
	private String ldapUserProxy = "";
	private String ldapPasswordProxy ="";
	/**
	 * Timeouts are kept as text; callers must parse them.
	 */
	private String connectionTimeOut = "20000";
	private String readTimeOut = "25000";
	private String enforceMode="S";
	private boolean preferBasic = true;
	/**
	 * Static, so every instance shares one authenticator, and each constructor call replaces its
	 * logger with its own.
	 */
	private static final InternalAutenticator auth = new InternalAutenticator();
	private Logger logger = null;
	private String defaultSchema = null;
	private ProxyAutenticator proxyauthenticator;
	private boolean automaticProxyDiscover = false; 
	/**
	 * Both fields are volatile because the discovery thread writes them without holding this
	 * object's lock, while getDefaultproxyselector reads them unsynchronized.
	 */
	private volatile ProxySelector defaultproxyselector = null;
	private volatile boolean proxyselectorinprogress = false;
	private String providername; 
	private String[] proxynohosts = null;
	/**
	 * None of the setters here touch this flag; only setChanged does.
	 */
	private boolean changed = false; 
	private boolean followRedirect = false; 
	
	public NetworkConfig()
	{
		this(null,false);		
	}
	
	public NetworkConfig(Logger logger, boolean usedefaultautenticator)
	{
		this(logger,usedefaultautenticator,null);
	}
	
	public NetworkConfig(Logger log, boolean usedefaultautenticator, String provider)
	{
		if (provider==null)
			provider = System.getProperty("esecurity.urlutils.defaultprovider");
		if (log == null)
			logger = LoggerFactory.getLogger(NetworkConfig.class);
		else
			logger = log;
		 providername = provider;
		// Authenticator.setDefault is process-wide, so constructing any instance with false
		// affects every connection in the JVM.
		if (!usedefaultautenticator)
		{
			// Enforce Authentication.
			auth.setLogger(logger);
			Authenticator.setDefault(auth);
		}
			
		try
		{
			// Captured once, before setPreferBasic may overwrite the property.
			defaultSchema = System.getProperty("http.auth.preference");
		}catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
		}
		
	}
	
	/**
	 * Polls at most 20 times at 100 ms, about 2 seconds. If discovery is still running after that,
	 * it returns the current value, which may be null or an older selector.
	 */
	public ProxySelector getDefaultproxyselector() {
		int maxretry =20;
		while(this.proxyselectorinprogress && maxretry>0)
		{
			// wait..
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			maxretry--;
		}
		return defaultproxyselector;
	}

	public synchronized boolean isAutomaticProxyDiscovery() {
		return automaticProxyDiscover;
	}

	/**
	 * The in-progress flag is set before the thread starts, so a getter called right after this
	 * returns will wait rather than read a null selector too early.
	 */
	public synchronized void setAutomaticProxyDiscovery(boolean automaticProxyDiscover) {
		if (automaticProxyDiscover)
		{
			this.proxyselectorinprogress=true;
			Thread thread = new Thread(new Runnable() {
			    @Override public void run() {      
					try
					{
			    		ProxySearch proxySearch = ProxySearch.getDefaultProxySearch();
	
			    		// cache PAC results per host: 32 entries for 5 minutes
		    			 proxySearch.setPacCacheSettings(32, 5 * 60 * 1000, BufferedProxySelector.CacheScope.CACHE_SCOPE_HOST);
	
		    			 defaultproxyselector = proxySearch.getProxySelector();
					}
					finally
					{
						// In finally so that a failed search still releases waiting getters.
						proxyselectorinprogress=false;
					}
			  }});
				thread.start();
		}
		else
		{
			this.defaultproxyselector = null;	
			this.proxyselectorinprogress=false;
		}
		this.automaticProxyDiscover = automaticProxyDiscover;	
	}

	public ProxyAutenticator getProxyauthenticator() {
		return proxyauthenticator;
	}

	public void setProxyauthenticator(ProxyAutenticator proxyauthenticator) {
		this.proxyauthenticator = proxyauthenticator;	
	}

	public boolean isPreferBasic() {
		return preferBasic;
	}

	public void setPreferBasic(boolean preferBasic) {
		// Only takes effect for the default provider or one whose name ends in
		// "HTTPUrlConnectionProvider"; for any other provider the call changes nothing, not even
		// the field.
		if (providername == null || providername.endsWith("HTTPUrlConnectionProvider"))
		{
			try {
				// true forces BASIC; false restores the value seen at construction, or removes the
				// property if there was none.
				if (preferBasic)
				{
						System.setProperty("http.auth.preference", "BASIC");
				}
				else if (defaultSchema == null)
				{
						System.clearProperty("http.auth.preference");
				}
				else
				{						
						System.setProperty("http.auth.preference", defaultSchema);
				}
				this.preferBasic = preferBasic;
			} catch (Exception ex) {			
				logger.error(null, ex);
				// Any failure while setting the property leaves preferBasic false.
				this.preferBasic = false;
			}
		}
	}

	public InternalAutenticator getAuth() {
		return auth;
	}

	public Logger getLogger() {
		return logger;
	}

	public String getEnforceMode() {
		return enforceMode;
	}

	public void setEnforceMode(String enforceMode) {
		this.enforceMode = enforceMode;
	}

	public String getConnectionTimeOut() {
		return connectionTimeOut;
	}

	public void setConnectionTimeOut(String connectionTimeOut) {
		this.connectionTimeOut = connectionTimeOut;
	}

	public String getReadTimeOut() {
		return readTimeOut;
	}

	public void setReadTimeOut(String readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public String getLdapPasswordProxy() {
		return ldapPasswordProxy;
	}

	public void setLdapPasswordProxy(String ldapPasswordProxy) {
		this.ldapPasswordProxy = ldapPasswordProxy;
	}

	public String getLdapProxy() {
		return ldapProxy;
	}

	public void setLdapProxy(String ldapProxy) {
		if (ldapProxy != null && !ldapProxy.isEmpty() && (ldapProxy.startsWith("http") || ldapProxy.startsWith("socks")) && ldapProxy.contains("://"))
		{
			String type = ldapProxy.substring(0, ldapProxy.indexOf(":"));
			ldapProxy = ldapProxy.substring(ldapProxy.indexOf("//")+2);
			setLdapProxyType(type);
			
		}
		this.ldapProxy = ldapProxy;
	}

	public String getLdapProxyPort() {
		return ldapProxyPort;
	}

	public void setLdapProxyPort(String ldapProxyPort) {
		this.ldapProxyPort = ldapProxyPort;
	}

	public String getLdapUserProxy() {
		return ldapUserProxy;
	}

	public void setLdapUserProxy(String ldapUserProxy) {
		this.ldapUserProxy = ldapUserProxy;
	}

	public String getPasswordProxy() {
		return passwordProxy;
	}

	public void setPasswordProxy(String passwordProxy) {
		this.passwordProxy = passwordProxy;
	}

	public String getProxy() {
		return proxy;
	}

	public void setProxy(String proxy) {
		if (proxy != null && !proxy.isEmpty() && (proxy.startsWith("http") || proxy.startsWith("socks")) && proxy.contains("://"))
		{
			String type = proxy.substring(0, proxy.indexOf(":"));
			proxy = proxy.substring(proxy.indexOf("//")+2);
			setProxyType(type);
			
		}
		this.proxy = proxy;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getUserProxy() {
		return userProxy;
	}

	public void setUserProxy(String userProxy) {
		this.userProxy = userProxy;
	}

	@Override
	public KeyStore.ProtectionParameter getProtectionParameter() {
		
		// No keystore password is carried by this parameter.
		return null;
	}

	boolean isProxyselectorinprogress() {
		return proxyselectorinprogress;
	}


	public String getProvidername() {
		return providername;
	}

	public void setProvidername(String providername) {
		this.providername = providername;
	}

	public String[] getProxynohosts() {
		return proxynohosts;
	}

	public void setProxynohosts(String[] proxynohosts) {
		this.proxynohosts = proxynohosts;
	}
	
	public boolean isProxyHost(String url)
	{
		if (proxynohosts != null)
		{
			try
			{
				logger.debug("isProxyHost URL: " + url);
				URI u = new URI(url);
				String host = u.getHost(); 
				logger.debug("URL host:" + host);
				for (int i=0;i<proxynohosts.length;i++)
					if (host.equalsIgnoreCase(proxynohosts[i]))
					{
						logger.debug("nonProxyHost:" + host);
						return false;
					}
			}catch (Exception e) {
				logger.debug(null, e);
			}
			return true;
		}
		else
			return true;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public String getProxyType() {
		return proxyType;
	}

	public void setProxyType(String proxyType) {
		// Null or empty input keeps the previous type. Any other value without an http or socks
		// prefix becomes "direct"; for example, "HTTPS" becomes "http".
		if (proxyType == null || proxyType.isEmpty())
			return;
		proxyType = proxyType.toLowerCase();
		if (proxyType.startsWith("socks"))
			this.proxyType = "socks";
		else if (proxyType.startsWith("http"))
			this.proxyType = "http";
		else
			this.proxyType = "direct";
	}

	public String getLdapProxyType() {
		return ldapProxyType;
	}

	public void setLdapProxyType(String ldapProxyType) {
		if (ldapProxyType == null || ldapProxyType.isEmpty())
			return;
		ldapProxyType = ldapProxyType.toLowerCase();
		// The order of the checks differs from setProxyType, but the two prefixes cannot both
		// match, so the mapping is the same.
		if (ldapProxyType.startsWith("http"))
			this.ldapProxyType = "http";
		else if (ldapProxyType.startsWith("socks"))
			this.ldapProxyType = "socks";
		else
			this.ldapProxyType = "direct";
	}

	/**
	 * Compares host and port as literal strings, so "h" and "H", or "80" and "080", count as
	 * different. Because all four fields default to "", an instance with nothing configured
	 * returns true.
	 */
	public boolean isSameProxy() {
		if (proxy !=null && proxyPort != null && ldapProxy != null && ldapProxyPort != null)
		{
			return proxy.equals(ldapProxy) && proxyPort.equals(ldapProxyPort);
		}
		return false;
	}

	public boolean isFollowRedirect() {
		return followRedirect;
	}

	public void setFollowRedirect(boolean followRedirect) {
		this.followRedirect = followRedirect;
	}
}
