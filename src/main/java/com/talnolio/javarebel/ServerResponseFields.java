/*
 * Holds the JSON field names for license server replies: status and message fields, lease id,
 * signature, randomness and validity window, company, server version and protocol, fallback URL,
 * order id, license type, server GUID and zero ids.
 */
package com.talnolio.javarebel;

public interface ServerResponseFields {
	
    String STATUS_CODE_FIELD = "statusCode";
    String MSG_FIELD = "msg";
    String STATUS_MESSAGE_FIELD = "statusMessage";

    String ID_FIELD = "id";
	String SIGNATURE_FIELD = "signature";
	String SERVER_RANDOMNESS_FIELD = "serverRandomness";
	String VALID_FROM_FIELD = "validFrom";
	String VALID_UNTIL_FIELD = "validUntil";
	String COMPANY_FIELD = "company";
	String SERVER_VERSION_FIELD = "serverVersion";
	String SERVER_PROTOCOL_VERSION_FIELD = "serverProtocolVersion";
	String FALLBACK_URL_FIELD = "fallbackUrl";
	String ORDER_ID_FIELD = "orderId";
	String LICENSE_TYPE_FIELD = "licenseType";
	String SERVER_GUID_FIELD = "serverGuid";
	String ZERO_IDS_FIELD = "zeroIds";
}
