/*
 * Sends each message as one HTTP POST to the address stored by open and passes the whole response
 * body to the registered listener. open only records the URL and, for TLS, installs the chosen
 * socket factory. No connection survives between calls, so close has nothing to release. Each send
 * blocks until the reply is fully read or a timeout fires.
 */
package dx.client.impl;

import dx.client.api.IEndpoint;
import dx.client.api.IEndpointListener;
import dx.client.impl.ssl.EasySslClientContextFactory;
import dx.client.impl.ssl.SslClientContextFactory;
import dx.client.tool.CliCfg;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class EndpointHttpImpl implements IEndpoint {
	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private int httpTimeout=5000;
	private boolean isSSL=false;
	private IEndpointListener listener=null;
	private String url;
	public EndpointHttpImpl(boolean _isSSL){
		isSSL=_isSSL;
	}
	@Override
	public void registerEndpointListener(IEndpointListener listener) {
		this.listener=listener;
	}

	/** The client TLS socket factory that cli.cfg chooses; the TCP and WebSocket endpoints use it too. */
	static SSLSocketFactory sslSocketFactory(){
		if(CliCfg.trustAll){
			return EasySslClientContextFactory.getInstance().sslContext().getSocketFactory();
		}
		return SslClientContextFactory.getInstance().sslContext().getSocketFactory();
	}

	@Override
	public void open(String address) throws Exception {
		url=address;
		if(isSSL){
			// This default is static, so it applies to every HttpsURLConnection in the JVM, not
			// just this endpoint.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory());
		}
		
	}

	@Override
	public void send(byte[] data) throws Exception {
		// The bytes are decoded with the platform charset here and re-encoded as UTF-8 in
		// serviceIt.
		String rsp=callHttpPost(url,new String(data));
		// A listener must be registered first; the POST has already completed by the time it is
		// called.
		listener.onReceive(rsp.getBytes());
	}

	@Override
	public void send(String data) throws Exception {
		String rsp=callHttpPost(url,data);
		// The reported port is always 8080, whatever the URL says.
		listener.onReceive(rsp,8080);
		
	}

	@Override
	public void ping() throws Exception {
		throw new Exception("Not available!");
		
	}

	@Override
	public void close() throws Exception {
		
	}

	public String callHttpPost(String url,String req) throws Exception {
		URL postUrl=new URL(url);
		HttpURLConnection connection=(HttpURLConnection)postUrl.openConnection();
		return serviceIt(req,connection);
	}
	private String serviceIt(String req,HttpURLConnection connection) throws ProtocolException, IOException,
			UnsupportedEncodingException {
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setInstanceFollowRedirects(true);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestProperty("Content-Encoding", "utf-8");
		connection.setConnectTimeout(httpTimeout);
		connection.setReadTimeout(httpTimeout);
		connection.connect();
		DataOutputStream out=new DataOutputStream(connection.getOutputStream());
		out.write(req.getBytes("utf-8"));
		out.flush();
		out.close();
		// readLine strips line breaks, so a reply of "a\nb" comes back as "ab".
		BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream(),"utf-8"));
		String line=null;
		StringBuffer sb=new StringBuffer();
		while((line=reader.readLine())!=null){
			sb.append(line);
		}
		return sb.toString();
	}
	
}
