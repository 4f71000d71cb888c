// Stand-in for the VK Android SDK 1.x, written for this project; not the real library.
package com.vk.sdk.api;

/**
 * An error of a request or of the authorization. For an API error errorCode is the error_code
 * VK returned and errorMessage its error_msg; negative codes are this SDK's own.
 */
public class VKError {

    /** The user dismissed the authorization page or the captcha dialog. */
    public static final int VK_CANCELED = -102;
    /** The OAuth redirect carried an error instead of a token. */
    public static final int VK_AUTH_FAILED = -103;
    /** The HTTP request failed or its answer was not JSON. */
    public static final int VK_REQUEST_FAILED = -105;

    public final int errorCode;
    public String errorMessage;
    /** Always null here: API errors are reported directly, with VK's code as errorCode. */
    public VKError apiError;
    /** The request that failed, for errors of a VKRequest. */
    public VKRequest request;
    /** Set for captcha errors (error_code 14). */
    public String captchaSid;
    public String captchaImg;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
