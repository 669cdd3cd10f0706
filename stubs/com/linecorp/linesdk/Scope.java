// Stand-in for the LINE SDK's com.linecorp.linesdk.Scope: the permissions a LINE login asks for.
package com.linecorp.linesdk;

public class Scope {
    public static final Scope PROFILE = new Scope();
    public static final Scope OPENID_CONNECT = new Scope();
    public static final Scope OC_EMAIL = new Scope();

    private Scope() {
    }
}
