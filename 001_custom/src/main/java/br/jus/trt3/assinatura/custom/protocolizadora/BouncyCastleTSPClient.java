package br.jus.trt3.assinatura.custom.protocolizadora;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Implementation of TSPClient that does the actual functions of getting a response
 * from the TSA using bouncycastle support.
 * <br>
 * Most of the behavior is implemented in base class BaseTSPClient.
 * 
 */
public class BouncyCastleTSPClient extends BaseTSPClient {

    private static final Log log = LogFactory.getLog(BouncyCastleTSPClient.class);
    
    /**
     * Creates a new instance of TSPClient with the specified server name
     * and the default port for TSA connection. 
     * @param serverName The Server name or IP
     */
    public BouncyCastleTSPClient(String serverName) {
        super (serverName);
    }
    /**
     * Creates a new instance of TSPClient with the specified server name
     * and port for TSA connection. 
     * @param serverName The Server name or IP
     * @param serverPort The Server port
     */
    public BouncyCastleTSPClient(String serverName, int serverPort) {
        super(serverName, serverPort);
    }

    /**
     * Get a Time-Stamp Response from TSA, with the specified message
     * digest.
     *
     * @param digest The message digest.
     * @return The Time-Stamp Response.
     */
    public TSPResponse getResponse(byte[] digest) throws InternalCarimboDeTempoException {
        try {
            
            log.trace (">> getResponse(byte[])");
            
            // Fetch the TimeStamp response:
            TimeStampResponse tsresponse = getTSPResponse(digest);
            log.trace ("Got bouncycastle TimeStampResponse object ...");
            
            // Transform the response object in an own object:
            TSPResponse response = new TSPResponse();
            response.setEncoded(tsresponse.getEncoded());
            // The numeric status is used as an index, so TSPResponseStatus must declare its
            // constants in the same order as the PKIStatus codes, starting at 0.
            response.setStatus(TSPResponseStatus.values()[tsresponse.getStatus()]);
            response.setStatusString(tsresponse.getStatusString());
            // A rejection or waiting reply carries no token: it goes back with its status alone,
            // and the caller checks isOk().
            if (tsresponse.getTimeStampToken() == null) {
                return response;
            }
            response.setEncodedTimeStampToken(tsresponse.getTimeStampToken().getEncoded());
            
            // The calendar uses the JVM default zone. The instant is the same whatever the zone;
            // only its field view changes.
            Calendar theTime = Calendar.getInstance (TimeZone.getDefault());
            theTime.setTime ( tsresponse.getTimeStampToken().getTimeStampInfo().getGenTime() );
            response.setTimestamp ( theTime );
            log.trace ("Set timestamp to         : " + theTime);
            log.trace ("Local TZ is              : " + theTime.getTimeZone().getDisplayName() + " with offset: " + theTime.getTimeZone().getRawOffset() );
            
            // Keeps the GeneralizedTime text exactly as encoded in the token, next to the
            // zone-dependent Calendar.
            String theTimeAsString = tsresponse.getTimeStampToken().getTimeStampInfo().toTSTInfo().getGenTime().getTime();
            response.setTimestampString ( theTimeAsString );
            log.trace ("Set timestamp string to  : " + theTimeAsString);
            log.trace ("So the time is           : " + theTime.getTime() );
            
            log.trace ("<< getResponse(byte[])");
            
            return response;
            
        } catch (IOException e) {
            
            log.error ("IOException ao montar objeto TSPResponse: " + e.getMessage(), e);
            throw new InternalCarimboDeTempoException ("IOException ao montar objeto TSPResponse: " + e.getMessage());
            
        }
    }
    
    /**
     * Get a Time-Stamp Response from TSA, with the specified message
     * digest.
     *
     * @param digest The message digest
     */
    protected TimeStampResponse getTSPResponse(byte[] digest)
            throws InternalCarimboDeTempoException {

        log.trace (">> getTSPResponse(byte[])");
        
        try {
            
            // Builds Time-Stamp Request message
            TimeStampRequestGenerator reqGen = new TimeStampRequestGenerator();
            // validate() below rejects a response whose policy differs from the one requested
            // here.
            reqGen.setReqPolicy ("1.3.6.1.4.1.14975.2.1.0");
            // Asks the TSA to include its signing certificate in the token.
            reqGen.setCertReq(true);
            // The imprint is declared as SHA-256, the hash Trt3Protocolizadora computes; only a
            // 20-byte digest, which callers of carimbaDigest may pass, is still declared as SHA-1.
            // The nonce is 63 random bits, always non-negative and below 2^63, and validate()
            // checks that the TSA echoes it.
            TimeStampRequest request = reqGen.generate(
                digest.length == 20 ? TSPAlgorithms.SHA1 : TSPAlgorithms.SHA256,
                digest,
                new BigInteger (63, new SecureRandom ()));

            byte[] requestData = request.getEncoded();
            
            // Get raw response from server, already stripped of the transport framing:
            byte[] responseData = getRawData ( requestData );
            log.trace ("Will try to process the response ...");

            // Parse the TimeStampResponse data:
            TimeStampResponse response = new TimeStampResponse (responseData);
            
            // Check that the response answers this request (nonce, message imprint, policy):
            response.validate (request);
            
            return response;
            
        } catch (IOException e) {
            
            log.error ("IOException accessing TSA: " + e.getMessage() );
            throw new InternalCarimboDeTempoException ("IOException accessing TSA: " + e.getMessage(), e);
            
        } catch (TSPException e) {
            
            log.error ("TSPException accessing TSA: " + e.getMessage() );
            throw new InternalCarimboDeTempoException ("TSPException accessing TSA: " + e.getMessage(), e);
            
        }
        
    }
    
}
