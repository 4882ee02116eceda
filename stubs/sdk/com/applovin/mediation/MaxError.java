// Stand-in for the AppLovin MAX SDK's error: every load here ends in one saying "No fill".
package com.applovin.mediation;

public class MaxError {
    private final String message;

    public MaxError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
