/*
 * Gives Apache HttpClient a new NTLM authentication scheme on each request, ignoring the
 * parameters passed in.
 */
package com.pelsavio.virdroid.network;

import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeFactory;
import org.apache.http.impl.auth.NTLMScheme;
import org.apache.http.params.HttpParams;

public class NtlmSchemeFactory implements AuthSchemeFactory {

    @Override
    public AuthScheme newInstance(HttpParams params) {
        return new NTLMScheme();
    }
}
