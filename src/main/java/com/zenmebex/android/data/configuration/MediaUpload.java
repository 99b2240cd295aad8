package com.zenmebex.android.data.configuration;

/**
 * Where videos are uploaded: an S3 bucket, or none when the settings give no S3 configuration.
 */
public class MediaUpload {
    private S3Configuration s3Configuration;

    public S3Configuration getS3Configuration() {
        return s3Configuration;
    }

    /**
     * Gson fills these from the JSON keys of the same names: bucket, endpoint and credentials.
     */
    public static class S3Configuration {
        private String bucket;
        /** The S3 service's URL; when unset the S3 client keeps its own. */
        private String endpoint;
        /**
         * Null when the settings give no credentials.
         */
        private S3Credentials credentials;

        public String getBucket() {
            return bucket;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public S3Credentials getCredentials() {
            return credentials;
        }
    }

    /**
     * Gson fills both fields from the JSON keys accessKeyId and secretAccessKey.
     */
    public static class S3Credentials {
        private String accessKeyId;
        private String secretAccessKey;

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public String getSecretAccessKey() {
            return secretAccessKey;
        }
    }
}
