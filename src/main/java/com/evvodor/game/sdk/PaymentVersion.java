package com.evvodor.game.sdk;

/** The web payment's version; its text goes between the host and "/p/index.do". */
public enum PaymentVersion {
    V4("/v4");

    private final String path;

    PaymentVersion(String path) {
        this.path = path;
    }

    /**
     * The path is the text, so "host" + V4 + "/p/index.do" gives "host/v4/p/index.do".
     */
    @Override
    public String toString() {
        return path;
    }
}
