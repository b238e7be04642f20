package com.evbevex.crucible.reports;

/**
 * Draws the sparkline a sparkline calculator has computed.
 */
public interface SparkLineCreator {
}
