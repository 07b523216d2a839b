/*
 * Holds the shared constants for activity request and result codes, and the REQUEST_FLOW extra key
 * with its flow values, where -1 means no flow.
 */
package com.bratanor.utils;

public interface IRequestCodes {
    int REQUEST_LOGIN = 100;
    int REQUEST_CONTACT_PICKER = 1;
    String REQUEST_FLOW = "RequestFlow";
    int RESULT_LOGIN_SUCCESS = 101;

    int FLOW_NO_FLOW_FOUND = -1;
    int FLOW_CREATE_LOCATION_REMINDER = 0;
    int FLOW_CREATE_TIMED_REMINDER = 1;
    int FLOW_CREATE_GROUP = 2;
}
