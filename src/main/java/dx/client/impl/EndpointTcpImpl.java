/*
 * Sends and receives newline-delimited text over a TCP socket, optionally through the SSL socket
 * factory shown on EndpointHttpImpl. open connects, reports onOpen, then starts a daemon thread
 * that passes each line to the listener until the stream ends or fails.
 */
package dx.client.impl;

import dx.client.api.IEndpoint;
import dx.client.api.IEndpointListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * TCP endpoint, plain or SSL: one JSON message per line each way. Replies are read on a thread
 * of the endpoint's own and handed to the listener.
 */
public class EndpointTcpImpl implements IEndpoint {
	private boolean isSSL=false;
	private IEndpointListener listener=null;
	private Socket socket;

	public EndpointTcpImpl(boolean _isSSL){
		isSSL=_isSSL;
	}

	@Override
	public void registerEndpointListener(IEndpointListener listener) {
		this.listener=listener;
	}

	@Override
	public void open(String address) throws Exception {
		// The last colon splits host from port: "localhost:9000" gives "localhost" and 9000. With
		// no colon, substring(0, -1) throws.
		int colon=address.lastIndexOf(':');
		String host=address.substring(0,colon);
		int port=Integer.parseInt(address.substring(colon+1));
		socket=isSSL ? EndpointHttpImpl.sslSocketFactory().createSocket(host,port) : new Socket(host,port);
		BufferedReader reader=new BufferedReader(new InputStreamReader(socket.getInputStream(),StandardCharsets.UTF_8));
		// onOpen is reported before the reader thread starts, and it uses the listener registered
		// beforehand.
		listener.onOpen(IEndpointListener.STATUS_CODE_SUCCESS,address,port);
		Thread thread=new Thread(()->{
			try{
				String line;
				// A line-based read means a message containing a newline would arrive as two
				// messages.
				while((line=reader.readLine())!=null){
					listener.onReceive(line,port);
				}
				listener.onClose(IEndpointListener.STATUS_CODE_SUCCESS,"closed",port);
			}catch(Exception e){
				// Closing the socket while readLine blocks also ends here, as an error rather than
				// onClose.
				listener.onError(IEndpointListener.STATUS_CODE_FAIL,e.toString(),port);
			}
		});
		// As a daemon, the reader thread does not keep the JVM alive after the other threads
		// finish.
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void send(byte[] data) throws Exception {
		send(new String(data,StandardCharsets.UTF_8));
	}

	@Override
	public synchronized void send(String data) throws Exception {
		OutputStream out=socket.getOutputStream();
		out.write((data+"\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	@Override
	public void ping() throws Exception {
		// TCP has no ping here, so callers always get an exception.
		throw new Exception("Not available!");
	}

	@Override
	public void close() throws Exception {
		socket.close();
	}
}
