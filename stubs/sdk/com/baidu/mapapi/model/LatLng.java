/*
 * Stand-in for the Baidu map SDK's LatLng (not available here): the app only declares a field of
 * this type.
 */
package com.baidu.mapapi.model;

public class LatLng {
}
