/*
 * Builds GET, POST and DELETE requests for a URL, passes each to the inherited sign with the
 * caller's signaturer, then to the inherited execute with the caller's timeout. The nested
 * signaturers add headers: an Authorization Bearer header, and in the JSON variant also a
 * Content-Type header. convertToJson turns a response body, read through decompressGZIP, into a
 * JSONObject.
 */
package com.quadeno.dict.util;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Drive client's calls. They return the answer whatever its status; the client, the timeouts,
 * throwException and decompressGZIP come from com.obleto.RESTUtility.
 */
public class RESTUtility extends com.obleto.RESTUtility {

    /**
     * Signs requests with an OAuth token.
     */
    public interface RequestSignaturer extends com.obleto.RESTUtility.RequestSignaturer {
        /**
         * Puts "Bearer " plus the token given at construction into the Authorization header;
         * setHeader overwrites an existing header of that name instead of adding a second one.
         */
        class SimpleAuthenedSignaturer implements RequestSignaturer {
            private final String mToken;

            public SimpleAuthenedSignaturer(String token) {
                mToken = token;
            }

            @Override
            public void sign(HttpRequest request) {
                request.setHeader("Authorization", "Bearer " + mToken);
            }
        }

        /**
         * Applies the parent's Bearer header first, then sets Content-Type to application/json for
         * requests whose body is JSON.
         */
        class SimpleAuthenedJsonSignaturer extends SimpleAuthenedSignaturer {
            public SimpleAuthenedJsonSignaturer(String token) {
                super(token);
            }

            @Override
            public void sign(HttpRequest request) {
                super.sign(request);
                request.setHeader("Content-Type", "application/json");
            }
        }
    }

    public static HttpResponse get(String url, RequestSignaturer signaturer, int timeout) throws IOException {
        return execute(sign(new HttpGet(url), signaturer), timeout);
    }

    public static HttpResponse post(String url, String json, RequestSignaturer signaturer, int timeout) throws IOException {
        final HttpPost request = new HttpPost(url);
        // The entity encodes json in the charset of ContentType.APPLICATION_JSON, which is UTF-8,
        // and carries that content type with it.
        request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(sign(request, signaturer), timeout);
    }

    public static HttpResponse delete(String url, RequestSignaturer signaturer, int timeout) throws IOException {
        return execute(sign(new HttpDelete(url), signaturer), timeout);
    }

    /**
     * The status code is not checked, so an error body is parsed as well; a body that is not a
     * JSON object, such as an array or malformed text, throws JSONException.
     */
    public static JSONObject convertToJson(HttpResponse response) throws IOException, JSONException {
        return new JSONObject(decompressGZIP(response));
    }
}
