package com.evbevex.license.crucible;

import com.evbevex.license.AtlassianLicenseConverter;

/**
 * Stand-in for the licence library's converter of review-module licences
 * (com.evbevex.license.crucible.CrucibleConverter); it has nothing to convert.
 */
public class CrucibleConverter implements AtlassianLicenseConverter {
}
