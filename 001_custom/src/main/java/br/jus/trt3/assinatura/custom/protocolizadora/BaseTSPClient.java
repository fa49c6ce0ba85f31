package br.jus.trt3.assinatura.custom.protocolizadora;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A subclass of this class can only be used to get a response from the TSA.
 * <br>
 * This means actually building the TSReq according to protocol, and receiving
 * the TSRes according to remote server also.
 * <p>This class also provides common implementations for subclasses to use.</p>
 * 
 */
public abstract class BaseTSPClient implements TSPClient {
    
    private static final Log log = LogFactory.getLog(BaseTSPClient.class);
    
    /**
     * TCP port that RFC 3161 assigns to time-stamp requests over a raw socket.
     */
    protected static final int DEFAULT_TSA_PORT = 318;
    protected String serverName;
    protected int serverPort;
    /**
     * Both timeouts are in milliseconds: 90 s to connect and 60 s per blocking read. Zero means
     * wait forever, as in java.net.Socket.
     */
    protected int connectionTimeout = 90000;
    protected int readTimeout = 60000;

    public BaseTSPClient(String serverName) {
        this(serverName, DEFAULT_TSA_PORT);
    }
    
    public BaseTSPClient(String serverName, int serverPort) {
        this.serverName = serverName;
        this.serverPort = serverPort;
    }
    
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
    

    // 
    //  == network protocol methods : for reference, RFC 3161
    //
    
    /*
    
    TimeStampReq ::= SEQUENCE  {
        version                      INTEGER  { v1(1) },
        messageImprint               MessageImprint,
        --a hash algorithm OID and the hash value of the data to be
        --time-stamped
        reqPolicy             TSAPolicyId              OPTIONAL,
        nonce                 INTEGER                  OPTIONAL,
        certReq               BOOLEAN                  DEFAULT FALSE,
        extensions            [0] IMPLICIT Extensions  OPTIONAL  }

    extensions    ::=   SEQUENCE SIZE (1..MAX) OF Extension

    Extension ::= SEQUENCE {
        extnId            OBJECT IDENTIFIER,
        critical          BOOLEAN DEFAULT FALSE,
        extnValue         OCTET STRING }

    TimeStampResp ::= SEQUENCE  {
        status                  PKIStatusInfo,
        timeStampToken          TimeStampToken     OPTIONAL  }

    TimeStampToken ::= ContentInfo
    -- contentType is id-signedData ([CMS])
    -- content is SignedData ([CMS])

    */
    
    // Blob flags of the socket-based protocol:
    protected static final int TSAMSG_FLAG = 0;
    protected static final int FINALMSGREP_FLAG = 5;

    protected byte[] getRawData ( byte[] rawTimeStampRequest )
            throws InternalCarimboDeTempoNetworkException, InternalCarimboDeTempoProcessingException {
            
        log.trace (">> BaseTSPClient::getRawData()");
        
        // These are here to allow cleanup in finally block:
        Socket clientSocket = null;
        InputStream fromServer = null;
        DataOutputStream toServer = null;
        
        try {
            
            // Connect to server and get streams ready:
            clientSocket = new Socket();
            // Connecting with an explicit timeout makes an unreachable host fail after
            // connectionTimeout rather than after the operating system's default.
            clientSocket.connect( new InetSocketAddress (this.serverName, this.serverPort), this.getConnectionTimeout() );
            // Must be set before the first read. A read that exceeds it throws
            // SocketTimeoutException, an IOException, which is reported as a network exception.
            clientSocket.setSoTimeout (this.getReadTimeout() ); // milliseconds
            log.trace ("Connected to " + this.serverName + " at TCP port " + this.serverPort);
            fromServer = clientSocket.getInputStream();
            toServer = new DataOutputStream (clientSocket.getOutputStream());
            
            // Prepare the TSReq for transmission on the wire:
            log.trace ("Preparing TSReq ...");
            byte[] preparedTimeStampRequest = prepareRawTimeStampRequestForTransmission ( rawTimeStampRequest );
            
            // Write request to stream, prepended with length of request:
            log.trace ("About to send TSReq ...");
            toServer.write ( preparedTimeStampRequest );
            log.trace ("TSReq sent, will try to read a response.");
            
            // Read the answer until it's over:
            ByteArrayOutputStream baos = new ByteArrayOutputStream ();
            byte[] buffer = new byte[1024];
            int bytesRead;
            // Reads until the server closes its side or the length prefix and the bytes it declares
            // have arrived, since the server may wait for the client to close the connection.
            while ( (bytesRead = fromServer.read (buffer)) != -1 ) {
                baos.write (buffer, 0, bytesRead);
                if ( baos.size() >= 4 && baos.size() - 4 >= getIntegerFromBytes ( Arrays.copyOf (baos.toByteArray (), 4) ) ) { break; }
            }
            log.trace ("TSRes read, will pre-process it ...");

            // Extract just the TSRes:
            byte[] rawResponse = baos.toByteArray ();
            // The framing is checked only after the whole reply has arrived.
            byte[] processedResponse = prepareRawTimeStampResponseAfterReception ( rawResponse );
            
            log.trace ("<< BaseTSPClient::getRawData()");
            return processedResponse;
            
        } catch (UnknownHostException e) {
            
            log.error ("UnknownHostException: " + e.getMessage(), e);
            throw new InternalCarimboDeTempoNetworkException ("UnknownHostException: " + e.getMessage(), e);
            
        } catch (IOException e) {
            
            log.error ("IOException: " + e.getMessage(), e);
            throw new InternalCarimboDeTempoNetworkException ("IOException: " + e.getMessage(), e);
            
        } finally {
            
            // Closing errors are swallowed so they cannot replace the result being returned or the
            // exception already thrown. Closing the socket also closes its streams.
            try { if ( null != clientSocket ) { clientSocket.close(); } } catch (Throwable anything) { }
            try { if ( null != fromServer ) { fromServer.close(); } } catch (Throwable anything) { }
            try { if ( null != toServer ) { toServer.close(); } } catch (Throwable anything) { }
            
        }
    }

    /*
        socket-based-protocol:
        Type of BLOB            Exemplo de BLOB            Flag
        TSAmsg                           TSReq                0
        IdentMSG                          p-n                  3
        TSAdelegation                   ata para assinar     4
        finalMsgRep                     TSRes                5 
        
        Example Session

       D = digest of some data

       Connecting Client               Server

       TSAmsg (TSAReq with D)         ->
                                     <-  finalMsgRep (TSAResp)
       [and client closes connection]
    */
    protected byte[] prepareRawTimeStampRequestForTransmission ( byte[] rawTimeStampRequest ) {
        
        log.trace ("Preparing TSReq for socket-based-protocol standard ...");
        
        //          Type of BLOB            Exemplo de BLOB            Flag
        //          TSAmsg                           TSReq                0
        
        // Array to hold the prepared ASN.1 bytes:
        int length = rawTimeStampRequest.length + 1; // plus the TSAMSG flag
        // The length field counts the flag byte and the TSReq, not itself. For a 40-byte TSReq:
        // length 41, buffer of 45 bytes laid out as [0,0,0,41][0][40 bytes of TSReq].
        byte[] paddedRawTimeStampRequest = new byte[4 + length]; // plus 4 to receive the length itself
        // Put in the start of the string ...
        System.arraycopy ( getIntegerBytes (length), 0, paddedRawTimeStampRequest, 0, 4 );
        // ... the TSAMSG blob flag ...
        paddedRawTimeStampRequest[4] = (byte) TSAMSG_FLAG;
        // ... and then the TSReq as is:
        System.arraycopy ( rawTimeStampRequest, 0, paddedRawTimeStampRequest, 5, rawTimeStampRequest.length );
        
        return paddedRawTimeStampRequest;
        
    }
    
    protected byte[] prepareRawTimeStampResponseAfterReception ( byte[] rawTimeStampResponse )
            throws InternalCarimboDeTempoProcessingException {

        log.trace ("Preparing TSRes after reception on the wire ...");
        
        //          Type of BLOB            Exemplo de BLOB            Flag
        //         finalMsgRep                     TSRes            5
        
        // Extract the length of TSRes from the first 4 bytes and check with total length we got:
        int fullLength = rawTimeStampResponse.length;
        // The first 4 bytes are a big-endian length covering the flag plus the TSRes. For a
        // 1000-byte TSRes the prefix is 1001 and the full message is 1005 bytes.
        int payloadLength = getIntegerFromBytes ( Arrays.copyOf (rawTimeStampResponse, 4) );
        byte flag = rawTimeStampResponse[4];
        
        log.trace ("full length   : " + fullLength);
        log.trace ("payload len   : " + payloadLength);
        log.trace ("msg type flag : " + flag);
        
        if ( flag != FINALMSGREP_FLAG ) { throw new InternalCarimboDeTempoProcessingException ("Erro ao processar resposta da PDDE: flag diferente de 'finalMsgRep'."); }
        // Rejects both truncated replies and replies with trailing bytes beyond the declared
        // length.
        if ( fullLength != (payloadLength+4) ) { throw new InternalCarimboDeTempoProcessingException ("Erro ao processar resposta da PDDE: comprimento difere do esperado."); }
        
        // ... then return what's left after the length and the flag:
        return Arrays.copyOfRange ( rawTimeStampResponse, 5, fullLength );
        
    }
    
    // helper method : gets the int converted into a 4-element byte array
    protected byte[] getIntegerBytes ( int theInteger ) {
        
        // The length always includes at least the flag byte, so zero or a negative value can never
        // be a valid frame length.
        if ( theInteger <= 0 ) { throw new IllegalArgumentException ("Comprimento do TSR deve ser positivo."); }
        
        // byte mask
        final int MASK = 0xFF;
        
        // get the bytes
        byte A = (byte) ((theInteger >> 24) & MASK );
        // Most significant byte first (network order). For example, 300 becomes {0, 0, 1, 44}.
        byte B = (byte) ((theInteger >> 16) & MASK );
        byte C = (byte) ((theInteger >> 8) & MASK );
        byte D = (byte) (theInteger & MASK);
        byte[] bytes = new byte[] { A, B, C, D };
        
        // return 
        return bytes;
        
    }

    // helper method : gets to decimal value out of the 4 byte array
    // which represents a unsigned int (size of TSRes without this length itself)
    protected int getIntegerFromBytes ( byte[] theBytes ) {

        // Byte 3 is the least significant. For example, {0, 0, 1, 44} gives 44 + 1*256 = 300.
        int theInteger = getIntFromByte(theBytes[3]);
        theInteger += getIntFromByte(theBytes[2]) * (int) Math.pow ( 2, 8);
        theInteger += getIntFromByte(theBytes[1]) * (int) Math.pow (2, 16);
        theInteger += getIntFromByte(theBytes[0]) * (int) Math.pow (2, 32);
        
        return theInteger;
        
    }
    
    // helper method : converts a byte into an int considering it as unsigned
    protected int getIntFromByte ( byte b ) {
        
        // Masking undoes sign extension, so (byte)0xC8, which is -56, becomes 200.
        return 0x000000FF & b;
        
    }



}
