package com.evbevex.fisheye.config;

/**
 * Put in front of every page as CUSTOM_CONTENT: the hook where the site's custom content (the
 * webapp's custom content dir) is reached from the pages.
 */
public class CustomContent {
}
