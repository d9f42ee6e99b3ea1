/*
 * Plain record of one communication: its id, type, attributes and status, all as strings.
 */
package com.ixdefen.bleep.models;

public class Communication {
    public String id;
    public String type;
    public String attributes;
    public String status;
}
