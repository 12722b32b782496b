package util;

import java.util.Locale;

/**
 * Matches a search query against the text fields of an entry.
 */
public final class SearchMatcher {

    private SearchMatcher() {
    }

    /** A blank query matches everything; else any field must contain it, ignoring case. */
    public static boolean matches(String query, String[] fields) {
        if (query == null || query.trim().isEmpty()) {
            return true;
        }
        String needle = query.trim().toLowerCase(Locale.ROOT);
        for (String field : fields) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
