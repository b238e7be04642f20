package evbevex_com_licensing.atlassian.license;

import java.security.SecureRandom;

/**
 * Stand-in for the licensing library's server id maker
 * (evbevex_com_licensing.atlassian.license.DefaultSIDManager): a server id is four groups of four
 * random upper-case letters and digits joined by dashes, e.g. "B3KQ-7ZPA-0M2X-LL9D".
 */
public class DefaultSIDManager implements SIDManager {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public String generateSID() {
        StringBuilder sb = new StringBuilder(19);
        for (int i = 0; i < 16; i++) {
            if (i > 0 && i % 4 == 0) {
                sb.append('-');
            }
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    public boolean isValidSID(String sid) {
        return sid != null && sid.matches("[A-Z0-9]{4}(-[A-Z0-9]{4}){3}");
    }
}
