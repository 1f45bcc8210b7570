package com.me.helpdesk.response.record.sdpod;

import com.me.helpdesk.constants.HelpDeskConstants;
import com.me.helpdesk.response.record.Record;
import com.me.helpdesk.response.record.RecordParser;
import com.me.helpdesk.util.HelpDeskUtil;
import com.me.helpdesk.util.SDPODJsonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Parses CI type replies, one record each: checkAvailability gives "nameToRecordMap" (type name
 * to its name, id, api_plural_name and inherits), add the created type flattened, read one
 * attribute per field key (system and UDF fields) holding the field's record. The status comes
 * from the HTTP code, so the status getters give 0 and null.
 */
public class SDPODCITypeRecordParser implements RecordParser, HelpDeskConstants {

	private static Logger logger = Logger.getLogger("CMDB");
	private List<Record> records = new ArrayList<Record>(1);

	public SDPODCITypeRecordParser(String operation, JSONObject jsonObject) {
		if (jsonObject != null && HelpDeskUtil.stringValidate(operation)) {
			try {
				records.add(getRecord(operation, jsonObject));
			} catch (Exception e) {
				logger.log(Level.WARNING, "Exception while parsing the CI type response", e);
			}
		}
	}

	private static Record getRecord(String operation, JSONObject jsonObject) {
		if (CITypeOperation.checkAvailability.toString().equals(operation)) {
			Map<String, Record> nameToRecordMap = new HashMap<String, Record>();
			SDPODJsonUtil.getJSONResponseAsRecordMap(nameToRecordMap, SDPODJsonKeys.ci_types.toString(), SDPODJsonKeys.name.toString(), jsonObject);
			Record record = new Record(true);
			record.setAttribute("nameToRecordMap", nameToRecordMap);
			return record;
		}
		if (CITypeOperation.add.toString().equals(operation)) {
			return SDPODJsonUtil.getJSONResponseAsRecord("ci_type", jsonObject);
		}
		if (CITypeOperation.read.toString().equals(operation)) {
			Record record = new Record(true);
			JSONObject fields = jsonObject.getJSONObject("metainfo").getJSONObject(FIELDS);
			addFields(record, fields);
			if (fields.has(SDPODUdfKeys.udf_fields.toString())) {
				addFields(record, fields.getJSONObject(SDPODUdfKeys.udf_fields.toString()));
			}
			return record;
		}
		return SDPODJsonUtil.getListOfRecords(jsonObject);
	}

	/**
	 * One attribute per field key, the udf_fields group left out.
	 */
	private static void addFields(Record record, JSONObject fields) {
		for (String key : fields.keySet()) {
			if (!SDPODUdfKeys.udf_fields.toString().equals(key)) {
				record.setAttribute(key, SDPODJsonUtil.getListOfRecords(fields.getJSONObject(key)));
			}
		}
	}

	@Override
	public List<Record> getRecords() {
		return records;
	}

	@Override
	public int getStatusCode() {
		return 0;
	}

	@Override
	public String getStatus() {
		return null;
	}

	@Override
	public String getMessage() {
		return null;
	}

	@Override
	public String getCreatedDate() {
		return null;
	}
}
