/*
 * Implements IEndpointListener with callbacks that do nothing, so a subclass can override only the
 * events it cares about.
 */
package dx.client.api;

public class DefaultEndpointListener implements IEndpointListener{
    public void onOpen(int status, String message, int port){}

    public void onClose(int statusCode, String reason, int port){}

    public void onReceive(byte[] message){}

    public void onReceive(String message, int port){}

    public void onPing(){}

    public void onError(int errCode, String errMessage, int port){}
}
