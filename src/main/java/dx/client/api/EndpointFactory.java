/*
 * Turns a numeric protocol code into a new endpoint: 1–2 give TCP, 3–4 give HTTP and 5–6 give
 * WebSocket. The even code of each pair passes true to the constructor to turn on TLS.
 */
package dx.client.api;

import dx.client.impl.EndpointHttpImpl;
import dx.client.impl.EndpointTcpImpl;
import dx.client.impl.EndpointWebsocketImpl;

public enum EndpointFactory {
	INSTANCE;
	public IEndpoint getEndpoint(int serviceProtocol) throws Exception {
		IEndpoint endpoint = null;
		switch (serviceProtocol) {
			case 1:
				endpoint=new EndpointTcpImpl(false);
				break;
			case 2:
				endpoint=new EndpointTcpImpl(true);
				break;
			case 3:
				endpoint=new EndpointHttpImpl(false);
				break;
			case 4:
				endpoint=new EndpointHttpImpl(true);
				break;
			case 5:
				endpoint=new EndpointWebsocketImpl(false);
				break;
			case 6:
				endpoint=new EndpointWebsocketImpl(true);
				break;
			default:
				// Any other code, including zero or a negative, throws here, so the method never
				// returns null.
				throw new Exception("Not an available service protocol "+serviceProtocol+"!");

		}
		return endpoint;
	}

	
}
