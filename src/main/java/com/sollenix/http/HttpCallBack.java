/*
 * Receives the outcome of one asynchronous request, along with that request's URL.
 */
package com.sollenix.http;

import java.io.IOException;

public interface HttpCallBack
{
    public void onResponse(String url, int code, String recvData);
    public void onFailure(String url, IOException e);
}
