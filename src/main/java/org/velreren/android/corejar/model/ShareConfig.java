/*
 * The default share message and user id read from the share config answer.
 */
package org.velreren.android.corejar.model;

public class ShareConfig {
    public String defmsg;
    public String uid;
}
