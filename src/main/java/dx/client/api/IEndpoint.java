/*
 * Transport contract for the TCP and WebSocket endpoints; register the listener before open.
 */
package dx.client.api;

public interface IEndpoint {
	void registerEndpointListener(IEndpointListener listener);

	void open(String address) throws Exception;

	void send(byte[] data) throws Exception;

	void send(String data) throws Exception;

	void ping() throws Exception;

	void close() throws Exception;
}
