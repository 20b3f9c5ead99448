package epic.mychart.android.library.googlefit;

/**
 * The tokens Google returned for a token request, with how the request went.
 */
public class GoogleFitTokens {

    /**
     * How a token request went.
     */
    public enum GoogleFitTokenFetchResult {
        SUCCESS,
        FAILURE,
        CONNECTION_FAILED
    }

    private final String refreshToken;
    private final String accessToken;
    /**
     * Seconds the access token stays valid, as Google gave it.
     */
    private final long expiresIn;
    /**
     * When the access token stops being valid, in milliseconds since the epoch (0 if unknown).
     */
    private final long expiration;
    private final GoogleFitTokenFetchResult fetchResult;

    GoogleFitTokens(GoogleFitTokenFetchResult fetchResult) {
        // Results without tokens carry empty strings and an expiration of 0.
        this("", "", 0L, fetchResult);
    }

    GoogleFitTokens(String accessToken, long expiresIn, GoogleFitTokenFetchResult fetchResult) {
        this("", accessToken, expiresIn, fetchResult);
    }

    GoogleFitTokens(String refreshToken, String accessToken, long expiresIn, GoogleFitTokenFetchResult fetchResult) {
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        // For example, expiresIn 3600 gives expiration = now + 3,600,000 ms. Zero or a negative
        // value gives 0, meaning unknown.
        this.expiration = expiresIn > 0 ? System.currentTimeMillis() + expiresIn * 1000L : 0L;
        this.fetchResult = fetchResult;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public long getExpiration() {
        return expiration;
    }

    public GoogleFitTokenFetchResult getFetchResult() {
        return fetchResult;
    }
}
