/*
 * Stand-in for the User Messaging Platform's request parameters (see UserMessagingPlatform).
 */
package com.google.android.ump;

public class ConsentRequestParameters {
    /**
     * The tag only shows in toString, since this stub's consent update ignores these parameters.
     */
    private final boolean _tagForUnderAgeOfConsent;

    private ConsentRequestParameters(boolean tagForUnderAgeOfConsent) {
        _tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
    }

    @Override
    public String toString() {
        return "ConsentRequestParameters{tagForUnderAgeOfConsent=" + _tagForUnderAgeOfConsent + "}";
    }

    public static class Builder {
        private boolean _tagForUnderAgeOfConsent;

        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            _tagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(_tagForUnderAgeOfConsent);
        }
    }
}
