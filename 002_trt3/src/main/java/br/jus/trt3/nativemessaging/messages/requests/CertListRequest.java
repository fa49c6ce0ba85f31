/*
 * Carries the parameters of a certificate-list request: the target server, the session id, whether
 * only valid certificates are wanted, whether to force a reload, and a cache URL.
 */
package br.jus.trt3.nativemessaging.messages.requests;

public class CertListRequest {

    /**
     * Each key's text is the same as the name of the field it refers to.
     */
    public static final String HOSTSERVER_KEY = "hostServer";
    public static final String SESSIONID_KEY = "sessionID";
	public static final String ONLYVALID_KEY = "onlyValid";
	public static final String CACHEURL_KEY = "cacheURL";
    public static final Object FORCERELOAD_KEY = "forceReload";
    
    private String hostServer;
    private String sessionID;
	private boolean onlyValid;
	private boolean forceReload;
	private String cacheURL;
	
    
    public String getHostServer() {
        return hostServer;
    }
    public void setHostServer(String hostServer) {
        this.hostServer = hostServer;
    }
    public String getSessionID() {
        return sessionID;
    }
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }
    
    /**
     * Prints all five fields as stored, session id included; on a new instance both booleans print
     * false.
     */
    @Override
	public String toString() {
		return "CertListRequest [hostServer=" + hostServer + ", sessionID=" + sessionID + ", onlyValid=" + onlyValid
				+ ", forceReload=" + forceReload + ", cacheURL=" + cacheURL + "]";
	}
	public boolean isOnlyValid() {
		return onlyValid;
	}
	public void setOnlyValid(boolean onlyValid) {
		this.onlyValid = onlyValid;
	}
	public String getCacheURL() {
		return cacheURL;
	}
	public void setCacheURL(String cacheURL) {
		this.cacheURL = cacheURL;
	}
	public boolean isForceReload() {
		return forceReload;
	}
	public void setForceReload(boolean forceReload) {
		this.forceReload = forceReload;
	}
   
    
    
}
