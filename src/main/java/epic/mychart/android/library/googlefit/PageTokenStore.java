package epic.mychart.android.library.googlefit;

import epic.mychart.android.library.utilities.AppPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, per linked account and data type, the Google Fit page token the next sync starts from.
 * A blank token means the next sync reads the data set of the look-back window instead of the
 * changes since the last sync.
 */
final class PageTokenStore {

    private PageTokenStore() { }

    /**
     * The token recorded for a data type whose response carried no next page token: blank, so the
     * next sync reads the whole look-back window again.
     */
    static String getDefaultPageToken() {
        // A blank token makes the next sync read the whole look-back window.
        return "";
    }

    private static String pageTokenKey(String accountId, int dataType) {
        // For example, account "A1" with data type 9 gives the key "Page TokenA19".
        return "Page Token" + accountId + dataType;
    }

    /**
     * Loads the stored tokens of the given data types; types with none stored are left out.
     */
    static Map<Integer, String> loadPageTokens(String accountId, int[] dataTypes) {
        Map<Integer, String> tokens = new HashMap<>();
        if (dataTypes == null) {
            return tokens;
        }
        for (int dataType : dataTypes) {
            // A null default tells "none stored" apart from a stored blank token, and stored blank
            // tokens are returned.
            String token = AppPreferences.getString(pageTokenKey(accountId, dataType), null);
            if (token != null) {
                tokens.put(dataType, token);
            }
        }
        return tokens;
    }

    /**
     * Stores the tokens a sync handed back, once its readings reached the server.
     */
    static void savePageTokens(String accountId, Map<Integer, String> tokens) {
        if (tokens == null) {
            return;
        }
        for (Map.Entry<Integer, String> entry : tokens.entrySet()) {
            // A null token is stored as blank, so that type reads the full window next time.
            AppPreferences.putString(pageTokenKey(accountId, entry.getKey()), entry.getValue() == null ? "" : entry.getValue());
        }
    }
}
