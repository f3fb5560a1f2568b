/*
 * Stand-in for the Umeng update SDK's UpdateResponse (not available here): the description of an
 * update, passed through unread by the app.
 */
package com.umeng.update;

public class UpdateResponse {
}
