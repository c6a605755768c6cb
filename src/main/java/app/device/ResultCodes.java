/*
 * Exposes the HTTP 403 Forbidden status code through a static getter.
 */
package app.device;

public final class ResultCodes {

    private static final int FORBIDDEN_CODE = 403;

    public static final int getForbiddenCode() {
        return FORBIDDEN_CODE;
    }

}
