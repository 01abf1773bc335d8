package com.adventnet.servicedesk.setup.form;

/**
 * The requester definition form; the requester receiver only creates it.
 */
public class MSPRequesterDefForm {
}
