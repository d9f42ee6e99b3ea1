/*
 * Request payload carrying only an API key; super() leaves its inherited context null.
 */
package com.ixdefen.bleep.models;

public class TriggerRequestData extends RequestData {
    private static final long serialVersionUID = 1L;
    public String apikey;

    public TriggerRequestData(String _apikey) {
        super();
        this.apikey = _apikey;
    }
}
