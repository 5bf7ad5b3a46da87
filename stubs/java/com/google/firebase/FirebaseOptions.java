// Stand-in for Firebase's FirebaseOptions: the project settings an app hands to FirebaseApp; a
// missing application id or API key is refused as Firebase refuses it.
package com.google.firebase;

public final class FirebaseOptions {
    private FirebaseOptions() {
    }

    public static final class Builder {
        private String applicationId;
        private String apiKey;

        public Builder setApplicationId(String applicationId) {
            if (applicationId == null || applicationId.isEmpty())
                throw new IllegalArgumentException("ApplicationId must be set.");
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApiKey(String apiKey) {
            if (apiKey == null || apiKey.isEmpty())
                throw new IllegalArgumentException("ApiKey must be set.");
            this.apiKey = apiKey;
            return this;
        }

        /**
         * Ignored here, as is the project id below; Firebase keeps both in the options.
         */
        public Builder setGcmSenderId(String gcmSenderId) {
            return this;
        }

        public Builder setProjectId(String projectId) {
            return this;
        }

        public FirebaseOptions build() {
            if (applicationId == null || apiKey == null)
                throw new IllegalStateException("ApplicationId and ApiKey must be set.");
            return new FirebaseOptions();
        }
    }
}
