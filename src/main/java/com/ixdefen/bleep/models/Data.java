package com.ixdefen.bleep.models;

import java.io.Serializable;

/**
 * Base of the request data objects; it holds nothing itself.
 */
public class Data implements Serializable {
    private static final long serialVersionUID = 1L;
}
