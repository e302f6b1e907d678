package org.velreren.android.corejar.model;

/**
 * The answer of a share, per network: 0 = posted.
 */
public class ShareMessage {
    public int qzone;
    public int sina;
    public int qweibo;
    public int renren;
}
