package com.evbevex.license;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the licence library's decoder (com.evbevex.license.LicenseDecoder). It decodes
 * nothing: every licence text and every licence file is refused, so the licence check stays in
 * force and callers report their own "invalid licence" error.
 */
public class LicenseDecoder {
    public static EvbevexLicense decodeFromCert(String licenseText) throws IOException {
        throw new IOException("licence not accepted");
    }

    public static EvbevexLicense decode(InputStream in) throws IOException {
        try {
            throw new IOException("licence not accepted");
        } finally {
            in.close();
        }
    }
}
