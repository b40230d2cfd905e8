/*
 * Stand-in for com.google.firebase.functions.HttpsCallableResult of the firebase-functions SDK,
 * which no registry serves. Only the member the app calls: getData().
 */
package com.google.firebase.functions;

/**
 * The decoded reply of a callable: a Map, a List, a String, a number, a Boolean or null.
 */
public class HttpsCallableResult {

    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
