/*
 * Callbacks an endpoint raises for open, close, incoming data, pings and errors; every event
 * except binary receive and ping carries a port.
 */
package dx.client.api;

public interface IEndpointListener {
	int STATUS_CODE_SUCCESS=1;
    int STATUS_CODE_FAIL=-1;

    void onOpen(int statusCode, String reason, int port);

    void onClose(int statusCode, String reason, int port);

    void onReceive(byte[] message);

    void onReceive(String message, int port);

    void onPing();

    void onError(int errCode, String errMessage, int port);
}
