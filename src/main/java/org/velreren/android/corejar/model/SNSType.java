package org.velreren.android.corejar.model;

import java.io.Serializable;

/**
 * A social network to bind or to log in through.
 */
public class SNSType implements Serializable {
    public enum SNSBIND_TYPE {
        SINA, QZONE, QWEIBO, RENREN
    }

    public enum SNSLOGIN_TYPE {
        SINA, QQ, RENREN
    }

    public int bind_type;
    public int login_type;
    public String config_name;
    public String share_name;
}
