/*
 * Adapts Java-WebSocket's client to IEndpoint. Each client callback is forwarded to the registered
 * listener, and the port taken from the address is attached to open, text, close and error events.
 * open blocks until the handshake completes or fails.
 */
package dx.client.impl;

import dx.client.api.IEndpoint;
import dx.client.api.IEndpointListener;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket endpoint (ws or wss) on Java-WebSocket's client; a ping's pong reaches onPing.
 */
public class EndpointWebsocketImpl implements IEndpoint {
	private boolean isSSL=false;
	private IEndpointListener listener=null;
	private WebSocketClient client;

	public EndpointWebsocketImpl(boolean _isSSL){
		isSSL=_isSSL;
	}

	@Override
	public void registerEndpointListener(IEndpointListener listener) {
		this.listener=listener;
	}

	@Override
	public void open(String address) throws Exception {
		URI uri=new URI(address);
		// URI.getPort gives -1 when the address has no explicit port, and that -1 is what the
		// listener receives.
		int port=uri.getPort();
		client=new WebSocketClient(uri){
			@Override
			public void onOpen(ServerHandshake handshake){
				listener.onOpen(IEndpointListener.STATUS_CODE_SUCCESS,handshake.getHttpStatusMessage(),port);
			}

			@Override
			public void onMessage(String message){
				listener.onReceive(message,port);
			}

			@Override
			public void onMessage(ByteBuffer bytes){
				// The remaining bytes are copied into a new array, so the listener does not depend
				// on the buffer's position afterwards. Binary frames use the byte overload without
				// a port.
				byte[] message=new byte[bytes.remaining()];
				bytes.get(message);
				listener.onReceive(message);
			}

			@Override
			public void onWebsocketPong(WebSocket conn, Framedata f){
				listener.onPing();
			}

			@Override
			public void onClose(int code, String reason, boolean remote){
				listener.onClose(code,reason,port);
			}

			@Override
			public void onError(Exception ex){
				listener.onError(IEndpointListener.STATUS_CODE_FAIL,ex.toString(),port);
			}
		};
		// The SSL socket factory must be installed before connecting, or the handshake would use a
		// plain socket.
		if(isSSL){
			client.setSocketFactory(EndpointHttpImpl.sslSocketFactory());
		}
		// connectBlocking returns false instead of throwing when the connection fails, so the
		// failure is turned into an exception here.
		if(!client.connectBlocking()){
			throw new Exception("Cannot open "+address);
		}
	}

	@Override
	public void send(byte[] data) throws Exception {
		client.send(data);
	}

	@Override
	public void send(String data) throws Exception {
		client.send(data);
	}

	@Override
	public void ping() throws Exception {
		client.sendPing();
	}

	@Override
	public void close() throws Exception {
		// This waits for the close handshake, so the listener's onClose has normally run by the
		// time this returns.
		client.closeBlocking();
	}
}
