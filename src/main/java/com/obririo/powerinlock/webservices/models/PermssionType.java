/*
 * Holds the ManualAuthorization permission name as one shared string constant.
 */
package com.obririo.powerinlock.webservices.models;

public class PermssionType {

	public static final String MANUAL_AUTHORIZATION = "ManualAuthorization";
}
