package com.evbevex.license;

/**
 * Stand-in for the licence library's converter of licences of another format
 * (com.evbevex.license.AtlassianLicenseConverter). Nothing is decoded here, so there is nothing to
 * convert and it has no members.
 */
public interface AtlassianLicenseConverter {
}
