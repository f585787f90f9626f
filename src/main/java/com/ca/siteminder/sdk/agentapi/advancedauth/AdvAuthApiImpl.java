/*
 * Sends Advanced Authentication token requests and SA token requests as TliPacket messages over an
 * AgentConnection, and turns the replies into strings, AdvAuthResult objects or SaTokenRequest
 * instances. Each public method first checks that the connection is open. It then builds a packet
 * with a message type, an optional transaction attribute 221, a number under attribute 128, and
 * name/value pairs as alternating attributes 140 and 141. It sends the packet and passes the
 * status and reply to validateResponse. getAdvAuthToken and consumeAdvAuthToken share
 * fetchAdvAuthToken and differ only in attribute 127. The set and delete methods report success
 * only when the reply type is 2.
 */
package com.ca.siteminder.sdk.agentapi.advancedauth;

import com.ca.siteminder.sdk.agentapi.SmAgentApiConstants;
import com.ca.siteminder.sdk.agentapi.ResponseAttribute;
import com.ca.siteminder.sdk.agentapi.AgentLogger;
import com.ca.siteminder.sdk.agentapi.connection.AgentConnection;
import com.ca.siteminder.sdk.agentapi.connection.ConnectionException;
import com.ca.siteminder.sdk.agentapi.AgentException;
import com.ca.siteminder.sdk.agentapi.resources.SmAdvAuthMessages;
import com.ca.siteminder.sdk.agentapi.tli.TliPacket;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * An implementation of the AdvAuthApi interface over an agent connection.
 */
public class AdvAuthApiImpl implements AdvAuthApi, SmAgentApiConstants {

    // Component name used in log messages
    private static final String componentName = "SmAgentApiAdvAuthImpl";

    /**
     * The bundle below is loaded once, when the class initializes, so a missing bundle fails class
     * loading rather than a single call.
     */
    private static final String resourceBundleName = SmAdvAuthMessages.getName();
    private static ResourceBundle messages = ResourceBundle
            .getBundle(resourceBundleName);

    /**
     * Names sent under attribute 140, each followed by its value under 141; tokenIdAttr pairs with
     * the token ID in every Advanced Authentication request, tokenDataAttr only in
     * setAdvAuthToken.
     */
    final String tokenIdAttr = "AdvAuthTokenId";
    final String tokenDataAttr = "AdvAuthTokenData";
    /**
     * Name paired with the SA token ID in both SA requests.
     */
    private final String saIdAttr = "SAID";

    /**
     * Names written by setSaResponseToken, one pair per SaTokenResponse field, sent in this order.
     */
    private final String saRespResultAttr = "SARespID_Result";
    private final String saRespDeviceIdAttr = "SARespID_DeviceID";
    private final String saRespDeviceHashAttr = "SARespID_DeviceHash";
    private final String saRespUserRefIdAttr = "SARespID_UserRefID";
    private final String saRespRiskScoreAttr = "SARespID_RiskScore";
    private final String saRespTargetUrlAttr = "SARespID_TargetURL";
    private final String saRespRealmOidAttr = "SARespID_RealmOid";

    /**
     * Names matched against each reply attribute name in fillSaTokenRequest; reply attributes with
     * any other name are skipped.
     */
    private final String saReqTenantIdAttr = "SAReqID_TenantID";
    private final String saReqDomainNameAttr = "SAReqID_DomainName";
    private final String saReqUserDnAttr = "SAReqID_UserDN";
    private final String saReqUserDirNameAttr = "SAReqID_UserDirName";
    private final String saReqUserRefIdAttr = "SAReqID_UserRefID";
    private final String saReqFlowUrlAttr = "SAReqID_FlowURL";
    private final String saReqDeviceHashAttr = "SAReqID_DeviceHash";
    private final String saReqStateVarAttr = "SAReqID_StateVar";
    private final String saReqTargetUrlAttr = "SAReqID_TargetURL";
    private final String saReqRealmOidAttr = "SAReqID_RealmOid";


    /**
     * The one connection every request goes through; while it is null or closed, each public
     * method throws AgentException with code -3 before building a packet.
     */
    private AgentConnection connection = null;

    /**
     * Stores the connection as given with no check, so a null or closed connection only fails on
     * the first call.
     */
    public AdvAuthApiImpl(AgentConnection connection) {
        this.connection = connection;
    }


    /**
     * Reads the token without attribute 127, so no deletion is requested.
     */
    @Override
    public String getAdvAuthToken(String transactionId, String advAuthTokenId) throws AdvAuthException,
            ConnectionException, AgentException {

        return fetchAdvAuthToken(transactionId, advAuthTokenId, false);
    }

    /**
     * Same request as getAdvAuthToken plus attribute 127, which fetchAdvAuthToken adds when
     * deleteOnRead is true.
     */
    @Override
    public String consumeAdvAuthToken(String transactionId, String advAuthTokenId)
            throws AdvAuthException, ConnectionException, AgentException {

        return fetchAdvAuthToken(transactionId, advAuthTokenId, true);
    }

    /**
     * Builds a message-type 141 packet for the token ID, sends it, validates the reply and decodes
     * the first reply attribute's value as UTF-8. Returns null when the reply has no attributes,
     * and never reads any attribute after the first. advAuthTokenId must be non-null, because
     * getBytes on it throws NullPointerException before anything is sent.
     */
    private String fetchAdvAuthToken(String transactionId, String advAuthTokenId, boolean deleteOnRead)
            throws AdvAuthException, ConnectionException, AgentException {

        // Log entries from both getAdvAuthToken and consumeAdvAuthToken carry this name.
        final String methodName = "getAdvAuthToken";

        if (connection == null || connection.isClosed())
            throw new AgentException(-3, "No connection is initialized.");

        TliPacket packet = new TliPacket();
        packet.setMessageType(141);
        try {
            // Attribute 221 carries the transaction ID only when one is given; a null ID just
            // leaves it out.
            if (transactionId != null)
                packet.addAttribute(221, transactionId.getBytes("UTF-8"));
            // The number is sent as its decimal text, here "9"; the SA requests send 10 and 11 in
            // the same attribute.
            packet.addAttribute(128, (new Integer(9).toString()).getBytes("UTF-8"));
            // The name goes in attribute 140 and the ID right after it in 141, the same pairing
            // every request in this class uses.
            packet.addAttribute(140, tokenIdAttr.getBytes("UTF-8"));
            packet.addAttribute(141, advAuthTokenId.getBytes("UTF-8"));
            // An empty flag attribute asks for the token to be deleted once read
            if (deleteOnRead)
                packet.addAttribute(127, (new String("")).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            AgentLogger.log(2, componentName, methodName, messages.getString("M_UNSUPPORTED_ENCODING"));
            // Wrapping the encoding failure means callers see AdvAuthException for local packet
            // errors.
            throw new AdvAuthException(e);
        }
        // One-element array through which sendRequest reports its status; validateResponse rejects
        // any nonzero value.
        int[] status = new int[1];
        TliPacket response =  (TliPacket) connection.sendRequest(packet, status);

        // Throws for a nonzero status, a null reply, or a reply type other than 2 or 3, so
        // response is non-null from here on.
        validateResponse(status, response);

        String advAuthTokenData = null;
        List responseAttrs = response.getAttributes();
        // A null or empty attribute list is not an error here; the method then returns null.
        if ((null != responseAttrs) && (responseAttrs.size() > 0)) {

            Iterator it = responseAttrs.iterator();
            // Only the first attribute is taken as the token data, whatever its name.
            ResponseAttribute attr = (ResponseAttribute) it.next();
            if (AgentLogger.isLoggingEnabled() && attr != null && attr.getValue() != null)
                AgentLogger.log(5, componentName, methodName,
                        messages.getString("M_PROCESS_RESPONSE_ATTR")
                        + new String(attr.getValue()));

            // A null attribute or value fails the whole call with code -1 instead of returning
            // null, which is kept for the no-attributes case.
            if (attr == null || attr.getValue() ==null) {
                AgentLogger.log(2, componentName, methodName, messages.getString("M_PROCESS_RESPONSE_NULL"));
                throw new AdvAuthException(-1, "Invalid attribute.");
            }
            try {
                advAuthTokenData = new String(attr.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                AgentLogger.log(2, componentName, methodName, messages.getString("M_UNSUPPORTED_ENCODING"));
                throw new AdvAuthException(e);
            }
        }

        return advAuthTokenData;
    }

    /**
     * Sends message type 142 with two name/value pairs, the token ID and then its data, and
     * reports true only when the reply type is 2. A type-3 reply passes validation but yields
     * false. Both advAuthTokenId and advAuthTokenData must be non-null, or getBytes throws
     * NullPointerException.
     */
    @Override
    public AdvAuthResult setAdvAuthToken(String transactionId, String advAuthTokenId, String advAuthTokenData)
            throws AdvAuthException, ConnectionException, AgentException {

        final String methodName = "setAdvAuthToken";

        if (connection == null || connection.isClosed())
            throw new AgentException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));

        TliPacket packet = new TliPacket();
        packet.setMessageType(142);
        try {
            if (transactionId != null)
                packet.addAttribute(221, transactionId.getBytes("UTF-8"));
            packet.addAttribute(128, (new Integer(9).toString()).getBytes("UTF-8"));
            packet.addAttribute(140, tokenIdAttr.getBytes("UTF-8"));
            packet.addAttribute(141, advAuthTokenId.getBytes("UTF-8"));
            // Second pair: the data under tokenDataAttr, sent after the ID pair.
            packet.addAttribute(140, tokenDataAttr.getBytes("UTF-8"));
            packet.addAttribute(141, advAuthTokenData.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            AgentLogger.log(2, componentName, methodName, messages.getString("M_UNSUPPORTED_ENCODING"));
            throw new AdvAuthException(e);
        }
        int[] rc = new int[1];
        TliPacket response = (TliPacket) connection.sendRequest(packet, rc);

        validateResponse(rc, response);

        boolean result = false;
        int code = response.getMessageType();
        // Type 2 is the only value counted as success; validateResponse has already ruled out
        // everything but 2 and 3.
        if (code == 2) {
            result = true;
        }
        return new AdvAuthResult(result);
    }

    /**
     * Sends message type 143 with only the token ID pair and maps the reply as setAdvAuthToken
     * does: true for type 2, false for type 3.
     */
    @Override
    public AdvAuthResult deleteAdvAuthToken(String transactionId, String advAuthTokenId)
            throws AdvAuthException, ConnectionException, AgentException {

        final String methodName = "deleteAdvAuthToken";

        if (connection == null || connection.isClosed())
            throw new AgentException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));

        TliPacket packet = new TliPacket();
        packet.setMessageType(143);
        try {
            if (transactionId != null)
                packet.addAttribute(221, transactionId.getBytes("UTF-8"));
            packet.addAttribute(128, (new Integer(9).toString()).getBytes("UTF-8"));
            packet.addAttribute(140, tokenIdAttr.getBytes("UTF-8"));
            packet.addAttribute(141, advAuthTokenId.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            AgentLogger.log(2, componentName, methodName, messages.getString("M_UNSUPPORTED_ENCODING"));
            throw new AdvAuthException(e);
        }
        int[] rc = new int[1];
        TliPacket response = (TliPacket) connection.sendRequest(packet, rc);

        validateResponse(rc, response);

        boolean result = false;
        int code = response.getMessageType();
        if (code == 2) {
            result = true;
        }
        return new AdvAuthResult(result);
    }

    /**
     * Shared check after every sendRequest, applied in this order: status, then null reply, then
     * reply type. For example, status {0} with a type-3 reply passes, while status {5} throws
     * AdvAuthException with code 5 before the reply is looked at.
     */
    private void validateResponse(int[] rc, TliPacket response) throws AdvAuthException {

        final String methodName = "validateResponse";

        // The status value itself becomes the exception's code.
        if (rc[0] != 0) {
            AgentLogger.log(2, componentName, methodName, messages.getString("M_PROCESS_RESPONSE_FAIL"));
            throw new AdvAuthException(rc[0], "Failed request.");
        }

        if (response == null) {
            AgentLogger.log(2, componentName, methodName, messages.getString("M_PROCESS_RESPONSE_NULL"));
            throw new AdvAuthException(-1, "Invalid response.");
        }

        // There is some response so verify it is valid
        int code = response.getMessageType();
        // Both 2 and 3 pass here and callers decide what each means; the set and delete methods
        // treat only 2 as success.
        if (code != 2 && code != 3) {
            // The unknown type is logged only when logging is on, but the exception is thrown
            // either way.
            if (AgentLogger.isLoggingEnabled()) {
                AgentLogger.log(2, componentName, methodName,
                        messages.getString("M_PROCESS_RESPONSE_UNKNOWN") + code);
            }

            // Response is completely unknown so throw an exception
            throw new AdvAuthException(-1, "Unrecognized response code.");
        }
    }

    /**
     * Uses the same message type 141 as the token fetch but with value 10 and the SAID name, and
     * always adds attribute 127. It then fills a new SaTokenRequest from every reply attribute.
     * Unlike fetchAdvAuthToken, an empty reply is an error here.
     */
    @Override
    public SaTokenRequest getSaRequestToken(String transactionId, String saTokenReqId)
            throws AdvAuthException, ConnectionException, AgentException {

        final String methodName = "getSARequestToken";

        if (connection == null || connection.isClosed())
            throw new AgentException(-3, "No connection is initialized.");

        TliPacket packet = new TliPacket();
        packet.setMessageType(141);
        // The try covers sending and parsing too, since fillSaTokenRequest can throw
        // UnsupportedEncodingException while decoding values.
        try {
            if (transactionId != null)
                packet.addAttribute(221, transactionId.getBytes("UTF-8"));
            packet.addAttribute(128, (new Integer(10).toString()).getBytes("UTF-8"));
            packet.addAttribute(140, saIdAttr.getBytes("UTF-8"));
            packet.addAttribute(141, saTokenReqId.getBytes("UTF-8"));
            // Added every time, unlike fetchAdvAuthToken, where attribute 127 depends on
            // deleteOnRead.
            packet.addAttribute(127, (new String("")).getBytes("UTF-8"));

            int[] status = new int[1];
            TliPacket response =  (TliPacket) connection.sendRequest(packet, status);

            validateResponse(status, response);

            // Every field starts as an empty string, so a field with no matching reply attribute
            // stays empty rather than null.
            SaTokenRequest request = new SaTokenRequest();

            fillSaTokenRequest(request,response);

            return request;
        } catch (UnsupportedEncodingException e) {
            AgentLogger.log(2, componentName, methodName, messages.getString("M_UNSUPPORTED_ENCODING"));
            throw new AdvAuthException(e);
        }
    }

    /**
     * Walks every reply attribute and stores its UTF-8 value in the field whose name matches. When
     * a name repeats, the last value wins, and unknown names are ignored. Any null attribute,
     * value or name aborts with code -1, and so does a null or empty list.
     */
    private void fillSaTokenRequest(SaTokenRequest request, TliPacket response) throws AdvAuthException,UnsupportedEncodingException {

        final String methodName = "fillSATokenRequest";

        List responseAttrs = response.getAttributes();
        if ((null != responseAttrs) && (responseAttrs.size() > 0)) {

            Iterator it = responseAttrs.iterator();
            while(it.hasNext()) {
                ResponseAttribute attr = (ResponseAttribute) it.next();
                if (AgentLogger.isLoggingEnabled() && attr != null && attr.getValue() != null)
                    AgentLogger.log(5, componentName, methodName,
                            messages.getString("M_PROCESS_RESPONSE_ATTR")
                                    + new String(attr.getValue()));

                if (attr == null || attr.getValue() == null || attr.getName() == null) {
                    AgentLogger.log(2, componentName, methodName, messages.getString("M_PROCESS_RESPONSE_NULL"));
                    throw new AdvAuthException(-1, "Invalid attribute.");
                }
                // Exact, case-sensitive match on the names declared as fields above; each
                // attribute sets at most one field.
                if (attr.getName().equals(saReqTenantIdAttr))
                    request.setTenantId(new String(attr.getValue(), "UTF-8"));
                else if (attr.getName().equals(saReqDomainNameAttr))
                    request.setDomainName(new String(attr.getValue(), "UTF-8"));
                else if (attr.getName().equals(saReqUserDnAttr))
                    request.setUserDn(new String(attr.getValue(), "UTF-8"));
                else if (attr.getName().equals(saReqUserDirNameAttr))
                    request.setUserDirName(new String(attr.getValue(), "UTF-8"));
                else if (attr.getName().equals(saReqUserRefIdAttr))
                    request.setUserRefId(new String(attr.getValue(), "UTF-8"));
                else if (attr.getName().equals(saReqFlowUrlAttr))
                    request.setFlowUrl(new String(attr.getValue(), "UTF-8"));
                else if (attr.getName().equals(saReqDeviceHashAttr))
                    request.setDeviceHash(new String(attr.getValue(), "UTF-8"));
                else if (attr.getName().equals(saReqStateVarAttr))
                    request.setStateVar(new String(attr.getValue(), "UTF-8"));
                else if (attr.getName().equals(saReqTargetUrlAttr))
                    request.setTargetUrl(new String(attr.getValue(), "UTF-8"));
                else if (attr.getName().equals(saReqRealmOidAttr))
                    request.setRealmOid(new String(attr.getValue(), "UTF-8"));
            }

        } else {
            // An empty reply counts as failure here; the exception text comes from the bundle
            // rather than a fixed string.
            AgentLogger.log(2, componentName, methodName, messages.getString("M_PROCESS_RESPONSE_NULL"));
            throw new AdvAuthException(-1, messages.getString("M_PROCESS_RESPONSE_NULL"));
        }
    }

    /**
     * Sends message type 142 with value 11: the SAID pair for saTokenRespId, then seven pairs
     * built from tokenResponse. Returns true only for reply type 2. saTokenRespId and
     * tokenResponse must be non-null, and so must its result, deviceId, deviceHash and userRefId,
     * since getBytes is called on them directly.
     */
    @Override
    public AdvAuthResult setSaResponseToken(String transactionId, String saTokenRespId, SaTokenResponse tokenResponse)
            throws AdvAuthException, ConnectionException, AgentException {

        final String methodName = "setSAResponseToken";

        if (connection == null || connection.isClosed())
            throw new AgentException(-3, messages.getString("M_UNINITIALIZED_CONNECTION"));

        TliPacket packet = new TliPacket();
        packet.setMessageType(142);
        try {
            if (transactionId != null)
                packet.addAttribute(221, transactionId.getBytes("UTF-8"));
            packet.addAttribute(128, (new Integer(11).toString()).getBytes("UTF-8"));
            packet.addAttribute(140, saIdAttr.getBytes("UTF-8"));
            packet.addAttribute(141, saTokenRespId.getBytes("UTF-8"));
            packet.addAttribute(140, saRespResultAttr.getBytes("UTF-8"));
            packet.addAttribute(141, tokenResponse.getResult().getBytes("UTF-8"));
            packet.addAttribute(140, saRespDeviceIdAttr.getBytes("UTF-8"));
            packet.addAttribute(141, tokenResponse.getDeviceId().getBytes("UTF-8"));
            packet.addAttribute(140, saRespDeviceHashAttr.getBytes("UTF-8"));
            packet.addAttribute(141, tokenResponse.getDeviceHash().getBytes("UTF-8"));
            packet.addAttribute(140, saRespUserRefIdAttr.getBytes("UTF-8"));
            packet.addAttribute(141, tokenResponse.getUserRefId().getBytes("UTF-8"));
            packet.addAttribute(140, saRespRiskScoreAttr.getBytes("UTF-8"));
            // The short risk score goes out as decimal text; the default 100, for example, is sent
            // as "100".
            packet.addAttribute(141, String.valueOf(tokenResponse.getRiskScore()).getBytes("UTF-8"));
            packet.addAttribute(140, saRespTargetUrlAttr.getBytes("UTF-8"));
            // String.valueOf turns a null target URL or realm OID into the text "null" instead of
            // throwing, unlike the fields above.
            packet.addAttribute(141, String.valueOf(tokenResponse.getTargetUrl()).getBytes("UTF-8"));
            packet.addAttribute(140, saRespRealmOidAttr.getBytes("UTF-8"));
            packet.addAttribute(141, String.valueOf(tokenResponse.getRealmOid()).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            AgentLogger.log(2, componentName, methodName, messages.getString("M_UNSUPPORTED_ENCODING"));
            throw new AdvAuthException(e);
        }
        int[] rc = new int[1];
        TliPacket response = (TliPacket) connection.sendRequest(packet, rc);

        validateResponse(rc, response);

        boolean result = false;
        int code = response.getMessageType();
        if (code == 2) {
            result = true;
        }
        return new AdvAuthResult(result);
    }
}
