package org.velreren.android.corejar.model;

/**
 * The answer of the free VIP offer: "A00000" joined, "Q00311" joined before.
 */
public class VipFreeData {
    public String mCode;
    public String mMsg;
}
