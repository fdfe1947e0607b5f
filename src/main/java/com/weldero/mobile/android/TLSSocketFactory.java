/*
 * Each createSocket overload builds its socket with mFactory and passes it through enableTLS
 * before returning it. The cipher suite queries go straight to mFactory without changes. mFactory
 * is set once in the constructor, and every socket shares it. A socket that is not an SSLSocket
 * comes back untouched.
 */
package com.weldero.mobile.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of a default "TLS" context whose sockets also enable TLSv1.1 and TLSv1.2 where
 * supported, which older platforms support but leave switched off.
 */
public class TLSSocketFactory extends SSLSocketFactory
{
	private final SSLSocketFactory mFactory;

	public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
	{
		SSLContext context = SSLContext.getInstance("TLS");
		// Passing null for all three arguments gives the platform's default key managers, trust
		// managers and random source.
		context.init(null, null, null);
		mFactory = context.getSocketFactory();
	}

	@Override public String[] getDefaultCipherSuites()
	{
		return mFactory.getDefaultCipherSuites();
	}

	@Override public String[] getSupportedCipherSuites()
	{
		return mFactory.getSupportedCipherSuites();
	}

	@Override public Socket createSocket() throws IOException
	{
		return enableTLS(mFactory.createSocket());
	}

	@Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		return enableTLS(mFactory.createSocket(s, host, port, autoClose));
	}

	@Override public Socket createSocket(String host, int port) throws IOException
	{
		return enableTLS(mFactory.createSocket(host, port));
	}

	@Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return enableTLS(mFactory.createSocket(host, port, localHost, localPort));
	}

	@Override public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return enableTLS(mFactory.createSocket(host, port));
	}

	@Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return enableTLS(mFactory.createSocket(address, port, localAddress, localPort));
	}

	private Socket enableTLS(Socket socket)
	{
		if (socket instanceof SSLSocket)
		{
			SSLSocket sslSocket = (SSLSocket) socket;
			// The LinkedHashSet keeps the enabled order and drops duplicates. For example, enabled
			// {TLSv1} with both versions supported becomes {TLSv1, TLSv1.1, TLSv1.2}, and a
			// version that is already enabled is not added twice.
			Set<String> protocols = new LinkedHashSet<>(Arrays.asList(sslSocket.getEnabledProtocols()));
			List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
			for (String protocol : new String[] {"TLSv1.1", "TLSv1.2"})
			{
				// Only supported names are added, because setEnabledProtocols throws
				// IllegalArgumentException for an unsupported name.
				if (supported.contains(protocol))
					protocols.add(protocol);
			}
			// Protocols can only be added here. None that were already enabled are ever removed.
			sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
		}
		return socket;
	}
}
