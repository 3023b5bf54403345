package com.lanronor.chuecamobile.model;

/**
 * Server authentication settings; none are used yet.
 */
public class Authentication {
}
