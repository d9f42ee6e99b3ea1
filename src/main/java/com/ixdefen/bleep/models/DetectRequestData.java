/*
 * Request payload with no fields of its own; its inherited context starts null.
 */
package com.ixdefen.bleep.models;

public class DetectRequestData extends RequestData {
    private static final long serialVersionUID = 1L;
}
