package evbevex_com_licensing.atlassian.license;

/**
 * Stand-in for the licensing library's server id interface
 * (evbevex_com_licensing.atlassian.license.SIDManager): makes and checks the id of this server.
 */
public interface SIDManager {
    String generateSID();

    boolean isValidSID(String sid);
}
