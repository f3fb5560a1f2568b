/*
 * Stand-in for the Baidu location SDK's LocationClient (not available here): the app only
 * declares a field of this type and never locates.
 */
package com.baidu.location;

public class LocationClient {
}
