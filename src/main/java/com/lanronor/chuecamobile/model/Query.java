package com.lanronor.chuecamobile.model;

/**
 * A private conversation with one nickname (type 2).
 */
public class Query extends Conversation {

    public Query(String name) {
        super(name, TYPE_QUERY);
    }
}
