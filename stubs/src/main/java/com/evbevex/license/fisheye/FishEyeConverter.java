package com.evbevex.license.fisheye;

import com.evbevex.license.AtlassianLicenseConverter;

/**
 * Stand-in for the licence library's converter of repository-browser licences
 * (com.evbevex.license.fisheye.FishEyeConverter); it has nothing to convert.
 */
public class FishEyeConverter implements AtlassianLicenseConverter {
}
