/*
 * Parses XML replies for CI operations into Record lists, with one success Record per ci element
 * or a single failure Record that carries an error text. The base constructor runs the parse. For
 * a parser built without a request, it calls getParsedRecords, which dispatches on the operation
 * string to the add, read, delete or update routine, and each of these reads from rootElement
 * through getResponseElement. Failed add and update replies are described by getErrorMessage,
 * which prefers an error tag, then a message tag, then the fixed table of numeric codes. The
 * request-taking overloads return null, so CI records come from the request-less path.
 */
package com.me.helpdesk.response.record;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.exception.HelpDeskException;
import com.me.helpdesk.request.HelpDeskRequest;
import com.me.helpdesk.util.HelpDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CIRecordParser extends AbstractRecordParser {

    // Status code and XML tag names
    private static final String STATUS_CODE_SUCCESS = "200";
    private static final String TAG_RESULT = "result";
    /**
     * Tag lookups are case-sensitive, so update replies must name this element Details, with a
     * capital D, for their ci entries to be read.
     */
    private static final String TAG_DETAILS = "Details";
    private static final String TAG_MESSAGE = "message";
    private static final String TAG_ERROR = "error";
    private static final String TAG_CI = "ci";
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_RECORDS = "records";
    private static final String TAG_STATUS_CODE = "statuscode";

    // Default error message for unknown errors
    private static final String UNKNOWN_ERROR = "Unknown error occurred.";

    // Map for standard error codes
    private static final Map<Integer, String> ERROR_CODE_MAP = new HashMap<>();

    static {
        // Map error codes to meaningful messages
        ERROR_CODE_MAP.put(3000, "No rows found for the specified criteria.");
        // Keys are numeric statuscode values; getErrorMessage consults this table only when the
        // reply has no non-blank error or message text.
        ERROR_CODE_MAP.put(3001, "Unknown error.");
        ERROR_CODE_MAP.put(3002, "Partially added.");
        ERROR_CODE_MAP.put(3003, "No XML data specified.");
        ERROR_CODE_MAP.put(3004, "Invalid XML/request Format.");
        ERROR_CODE_MAP.put(3005, "API key is not found in XML/request.");
        ERROR_CODE_MAP.put(3006, "Invalid operation name.");
        ERROR_CODE_MAP.put(3007, "Unable to authenticate, invalid user key is specified in the XML/request.");
        ERROR_CODE_MAP.put(3008, "Key from XML/request expired. Cannot use the key for further requests.");
        ERROR_CODE_MAP.put(3009, "API key is not associated with any technician. Authentication failed.");
        ERROR_CODE_MAP.put(3010, "Invalid URL for the requested operation.");
        ERROR_CODE_MAP.put(3011, "Maximum rows limit exceeded.");
        ERROR_CODE_MAP.put(3012, "Input XML cannot be empty or null.");
        ERROR_CODE_MAP.put(3013, "Delete operation cannot be performed.");
        ERROR_CODE_MAP.put(3014, "Invalid output format.");
        ERROR_CODE_MAP.put(3015, "Access is denied.");
        ERROR_CODE_MAP.put(3016, "Unable to perform the requested operation.");
        ERROR_CODE_MAP.put(3017, "API is disabled. Operation not performed.");
        ERROR_CODE_MAP.put(3018, "No rows matched to delete.");
        ERROR_CODE_MAP.put(3019, "No rows matched to update.");
        ERROR_CODE_MAP.put(3020, "Invalid data provided for the input.");
        ERROR_CODE_MAP.put(3021, "Mandatory input is empty or not found.");
        ERROR_CODE_MAP.put(3022, "Data cannot be altered or deleted.");
        ERROR_CODE_MAP.put(3023, "SQL Syntax error.");
        ERROR_CODE_MAP.put(3024, "Duplicate record found.");
        ERROR_CODE_MAP.put(3025, "Invalid column(s) specified.");
        ERROR_CODE_MAP.put(3026, "Syntax error.");
        ERROR_CODE_MAP.put(3027, "Operation not supported.");
    }

    /**
     * Fixes the module to CI and passes a null request, so the base constructor parses through the
     * request-less getParsedRecords while rootElement is still set.
     */
    public CIRecordParser(String operation, Element rootElement) throws HelpDeskException {
        super(HelpDeskConstants.Modules.CI, operation, rootElement);
    }
	public CIRecordParser(HelpDeskConstants.Modules module, String operation,
			JSONObject jsonObject) {
		super(HelpDeskConstants.Modules.CI, operation, jsonObject);
	}

    @Override
    protected List<Record> getParsedRecords() {
        // Operation names must match the enum names exactly; any other operation gets null, and a
        // later getRecords call retries and gets null again.
        if (HelpDeskConstants.Operation.add.toString().equals(operation)) {
            return getAddCIParsedRecords();
        } else if (HelpDeskConstants.Operation.read.toString().equals(operation)) {
            return getReadCIParsedRecords();
        } else if (HelpDeskConstants.Operation.delete.toString().equals(operation)) {
            return getDeleteCIParsedRecords();
        } else if (HelpDeskConstants.Operation.update.toString().equals(operation)) {
            return getUpdateCIParsedRecords();
        }
        return null;
    }

    /**
     * Success means result/statuscode text equals "200" exactly, with no trimming. On success,
     * each ci under Details/records becomes a record; otherwise one error record is returned. A
     * success reply without Details gives an empty list.
     */
    private List<Record> getUpdateCIParsedRecords() {
        List<Record> toReturn = new ArrayList<>(1);
        if (rootElement != null) {
            Element responseElement = getResponseElement();
            if (responseElement != null) {
                boolean success = false;
                String statusCode = null;
                if (responseElement != null) {
                    if (HelpDeskUtil.elementValidate(responseElement
                            .getElementsByTagName(TAG_RESULT))) {
                        Element resultEl = (Element) responseElement
                                .getElementsByTagName(TAG_RESULT).item(0);
                        if (resultEl != null) {
                            Node statusCodeElement = resultEl
                                    .getElementsByTagName(TAG_STATUS_CODE).item(0);
                            // Expects a statuscode element with a text child inside result;
                            // without one this line throws, and the base constructor wraps the
                            // exception as HelpDeskException.
                            statusCode = statusCodeElement.getFirstChild()
                                    .getNodeValue();
                            if (STATUS_CODE_SUCCESS.equals(statusCode)) {
                                success = true;
                            }
                        }
                    }
                    if (success
                            && HelpDeskUtil.elementValidate(responseElement
                            .getElementsByTagName(TAG_DETAILS))) {
                        Element details = (Element) responseElement
                                .getElementsByTagName(TAG_DETAILS).item(0);
                        if (HelpDeskUtil.elementValidate(details
                                .getElementsByTagName(TAG_RECORDS))) {
                            Element recordsElement = (Element) details
                                    .getElementsByTagName(TAG_RECORDS).item(0);
                            NodeList ciList = recordsElement
                                    .getElementsByTagName(TAG_CI);
                            for (int i = 0; i < ciList.getLength(); i++) {
                                Record r = new Record(true);
                                Element ci = (Element) ciList.item(i);
                                r.setAttribute(TAG_CI, ci.getAttribute("id"));
                                r.setAttribute("name", ci.getFirstChild()
                                        .getNodeValue());
                                toReturn.add(r);
                            }
                        }
                    } else if (!success) {
                        // Fetch error message from the response
                        String errorMessage = getErrorMessage(statusCode,
                                responseElement);
                        // statusCode is still null here when the reply had no result element, and
                        // getErrorMessage then returns its no-status text.
                        Record record = new Record(false);
                        record.setAttribute(TAG_ERROR, errorMessage);
                        toReturn.add(record);
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Lists every ci under the first records element as a success record. Unlike add and update,
     * it reads no status, and it requires a records element in the reply.
     */
    private List<Record> getDeleteCIParsedRecords() {
        List<Record> toReturn = new ArrayList<>(1);
        if (rootElement != null) {
            Element responseElement = getResponseElement();
            if (responseElement != null) {
                Element recordsElement = (Element) responseElement
                        .getElementsByTagName(TAG_RECORDS).item(0);
                if (HelpDeskUtil.elementValidate(recordsElement
                        .getElementsByTagName(TAG_CI))) {
                    NodeList ciList = recordsElement
                            .getElementsByTagName(TAG_CI);
                    for (int i = 0; i < ciList.getLength(); i++) {
                        Record r = new Record(true);
                        Element ci = (Element) ciList.item(i);
                        r.setAttribute(TAG_CI, ci.getAttribute("id"));
                        // The name is the ci's first child node value, e.g. <ci id="7">Server</ci>
                        // gives ci=7 and name=Server.
                        r.setAttribute("name", ci.getFirstChild().getNodeValue());
                        toReturn.add(r);
                    }
                }
            }
        }
        return toReturn;
    }

    /**
     * Builds a table from the reply: names come from the element children of field-names, then
     * each record under field-values becomes one Record that maps the k-th value element to the
     * k-th name.
     */
    private List<Record> getReadCIParsedRecords() {
        List<Record> toReturn = new ArrayList<>(1);
        if (rootElement != null) {
            Element responseElement = getResponseElement();
            if (HelpDeskUtil.elementValidate(responseElement
                    .getElementsByTagName("field-names"))) {
                Element fieldNamesElement = (Element) responseElement
                        .getElementsByTagName("field-names").item(0);
                if (HelpDeskUtil.elementValidate(fieldNamesElement
                        .getElementsByTagName("name"))) {
                    NodeList namesList = fieldNamesElement.getChildNodes();
                    List<String> fieldNames = new ArrayList<>(
                            namesList.getLength());
                    for (int i = 0; i < namesList.getLength(); i++) {
                        if (namesList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                            Element element = (Element) namesList.item(i);
                            if ((element.getFirstChild() == null)
                                    || (element.getFirstChild().getNodeType() != Node.TEXT_NODE)
                                    || "".equals(element.getFirstChild().getNodeValue().trim())) {
                                // A name with no usable text gets a placeholder numbered by
                                // child-node index i, which counts whitespace text nodes too. For
                                // example, with newlines between tags, an empty second name sits
                                // at index 3 and becomes Field3.
                                fieldNames.add(new StringBuilder("Field").append(i).toString());
                            } else {
                                fieldNames.add(element.getFirstChild().getNodeValue());
                            }
                        }
                    }
                    if (HelpDeskUtil.elementValidate(responseElement
                            .getElementsByTagName("field-values"))) {
                        Element fieldValuesElement = (Element) responseElement
                                .getElementsByTagName("field-values").item(0);
                        if (HelpDeskUtil.elementValidate(fieldValuesElement
                                .getElementsByTagName("record"))) {
                            NodeList records = fieldValuesElement
                                    .getElementsByTagName("record");
                            for (int i = 0; i < records.getLength(); i++) {
                                Element recordElement = (Element) records
                                        .item(i);
                                NodeList values = recordElement.getChildNodes();
                                Record r = new Record(true);
                                // Added before its values are read, so a record whose values are
                                // all blank still appears, with no attributes.
                                toReturn.add(r);
                                // k counts element children only, so values stay aligned with
                                // names across whitespace text nodes; blank values are skipped but
                                // still advance k.
                                int k = 0;
                                for (int j = 0; j < values.getLength(); j++) {
                                    if (values.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                        Element valueElement = (Element) values
                                                .item(j);
                                        if ((valueElement.getFirstChild() != null)
                                                && (valueElement.getFirstChild()
                                                        .getNodeType() == Node.TEXT_NODE)
                                                && !"".equals(valueElement
                                                        .getFirstChild()
                                                        .getNodeValue().trim())) {
                                            // A record with more value elements than there are
                                            // names makes get(k) throw IndexOutOfBoundsException,
                                            // which the base constructor wraps.
                                            r.setAttribute(fieldNames.get(k),
                                                    valueElement
                                                            .getFirstChild()
                                                            .getNodeValue());
                                        }
                                        k++;
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
        return toReturn;
    }

    /**
     * Requires a result element with a statuscode. A code of 200 with records/success yields one
     * record per ci; any other code yields a single error record.
     */
    private List<Record> getAddCIParsedRecords() {
        List<Record> toReturn = new ArrayList<>(1);
        if (rootElement != null) {
            Element responseElement = getResponseElement();
            
            Element resultElement = (Element) responseElement.getElementsByTagName(TAG_RESULT).item(0);
            // Trimmed and parsed as a number, so " 200 " counts as success here, unlike in update;
            // non-numeric text throws NumberFormatException, which the base constructor wraps.
            int statusCode = Integer.parseInt(resultElement.getElementsByTagName(TAG_STATUS_CODE).item(0).getTextContent().trim());

            // A 200 reply without a records element, or without a success element inside it, gives
            // an empty list.
            if (statusCode == 200 && HelpDeskUtil.elementValidate(responseElement.getElementsByTagName(TAG_RECORDS))) {
                Element recordsElement = (Element) responseElement.getElementsByTagName(TAG_RECORDS).item(0);
                if (HelpDeskUtil.elementValidate(recordsElement.getElementsByTagName(TAG_SUCCESS))) {
                    Element successRecordsElement = (Element) recordsElement
                            .getElementsByTagName(TAG_SUCCESS).item(0);
                    if (HelpDeskUtil.elementValidate(successRecordsElement
                            .getElementsByTagName(TAG_CI))) {
                        NodeList ciList = successRecordsElement
                                .getElementsByTagName(TAG_CI);
                        for (int i = 0; i < ciList.getLength(); i++) {
                            Record r = new Record(true);
                            Element ci = (Element) ciList.item(i);
                            r.setAttribute(TAG_CI, ci.getAttribute("id"));
                            r.setAttribute("name", ci.getFirstChild().getNodeValue());
                            toReturn.add(r);
                        }
                    }
                }
            } else if (statusCode != 200) {
                // Fetch error message from the response
                String errorMessage = getErrorMessage(String.valueOf(statusCode), responseElement);
                // The code goes back to getErrorMessage as text, so it can be both shown and
                // looked up in the table.
                Record record = new Record(false);
                record.setAttribute(TAG_ERROR, errorMessage);
                toReturn.add(record);
            }
        }
        return toReturn;
    }


	/**
	 * Both request-aware overloads return null, so a parser given a request stores null records,
	 * and a later getRecords then runs the request-less parse with rootElement already cleared.
	 */
	@Override
	protected List<Record> getParsedRecords(HelpDeskRequest request) {
		return null;
	}
	@Override
	protected List<Record> getParsedRecords(HelpDeskRequest request,
			List<JSONObject> detsilsJson) {
		return null;
	}

    /**
     * Get the error message from the response.
     * 
     * @param statusCode     The status code as a string
     * @param responseElement The response element of the XML response
     * @return A formatted error message
     */
    private String getErrorMessage(String statusCode, Element responseElement) {
        if (statusCode != null) {
            // Extract explicit error or message tags
            NodeList errorNodes = responseElement.getElementsByTagName(TAG_ERROR);
            if ((errorNodes != null) && (errorNodes.getLength() > 0)) {
                String errorText = errorNodes.item(0).getTextContent().trim();
                // An error tag holding only whitespace is ignored, and the message tag is tried
                // next.
                if (!errorText.isEmpty()) {
                    return String.format("Error [%s]: %s", statusCode, errorText);
                }
            }

            NodeList messageNodes = responseElement.getElementsByTagName(TAG_MESSAGE);
            if ((messageNodes != null) && (messageNodes.getLength() > 0)) {
                String messageText = messageNodes.item(0).getTextContent().trim();
                if (!messageText.isEmpty()) {
                    return String.format("Error [%s]: %s", statusCode, messageText);
                }
            }

            // Map status code to predefined error descriptions
            String mappedMessage = ERROR_CODE_MAP.getOrDefault(Integer.parseInt(statusCode), UNKNOWN_ERROR);
            // Codes missing from the table fall back to UNKNOWN_ERROR, e.g. 3024 gives "Error
            // [3024]: Duplicate record found." while 500 gives "Error [500]: Unknown error
            // occurred."; non-numeric text makes parseInt throw.
            return String.format("Error [%s]: %s", statusCode, mappedMessage);
        }

        // Reached only from update, when its reply carried no result element to read a status code
        // from.
        return UNKNOWN_ERROR + " No status code received.";
    }
}
