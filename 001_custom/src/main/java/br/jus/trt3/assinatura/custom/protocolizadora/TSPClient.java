/*
 * Contract for a client that sends a hash to a time-stamp server identified by name and port and
 * returns a TSPResponse, with configurable connection and read timeouts.
 */
package br.jus.trt3.assinatura.custom.protocolizadora;

public interface TSPClient {
	
    public abstract TSPResponse getResponse(byte[] hash) throws InternalCarimboDeTempoException;
    public abstract String getServerName();
    public abstract void setServerName(String serverName);
    public abstract int getServerPort();
    public abstract void setServerPort(int serverPort);
    public abstract int getConnectionTimeout();
    public abstract void setConnectionTimeout(int connectionTimeout);
    public abstract int getReadTimeout();
    public abstract void setReadTimeout(int readTimeout);
}
