/*
 * Implemented by the receiver class that a module names; IntegrationHandler creates it by
 * reflection and drives each record through these calls.
 */
package com.calvodex.integrations;

/**
 * Takes the records of an integrated product's module into the desk, one record at a time:
 * initialize, setRecord and setFields, then send.
 */
public interface DataReceiver {
	void initialize(String operation) throws Exception;

	void setFields(String fieldName, String fieldValue) throws Exception;

	void setRecord(Record record) throws Exception;

	Record send() throws Exception;
}
