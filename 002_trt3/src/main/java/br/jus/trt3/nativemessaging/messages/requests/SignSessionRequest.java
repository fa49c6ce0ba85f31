/*
 * Holds the server host, session id and subject DN for a session signing request.
 */
package br.jus.trt3.nativemessaging.messages.requests;

public class SignSessionRequest {

    private String hostServer;
    private String sessionID;
    private String subjectDN;
    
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
    public String getSubjectDN() {
        return subjectDN;
    }
    public void setSubjectDN(String subjectDN) {
        this.subjectDN = subjectDN;
    }
    
    @Override
    public String toString() {
        // The session id prints as "***" when set and as null when absent; host and subject DN
        // print as stored.
        return "{sessionID=" + (sessionID != null ? "***" : sessionID) + ", subjectDN=" + subjectDN + ", hostServer=" + hostServer +"};";
    }
    
    
}
