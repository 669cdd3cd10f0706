/*
 * Plain holder for seven strings: access key id and secret, security token, expiration, bucket,
 * endpoint and dir. The constructor stores them exactly as passed, with no checks, and the fields
 * stay public and changeable.
 */
package com.sollenix.qjhulian.ui.frag;

public class STSDataBean {
    public String accessKeyId;
    public String accessKeySecret;
    public String securityToken;
    public String expiration;
    public String bucket;
    public String endpoint;
    public String dir;

    public STSDataBean(String accessKeyId, String accessKeySecret, String securityToken, String expiration, String bucket, String endpoint, String dir) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        this.expiration = expiration;
        this.bucket = bucket;
        this.endpoint = endpoint;
        this.dir = dir;
    }
}
