/*
 * Signs each outgoing request with AWS Signature Version 4 before passing it on. It builds a
 * canonical request from the method, the path, the sorted query, the host and x-amz-date headers
 * and a SHA-256 of the body, then hashes that into a string to sign. A signing key is derived from
 * the secret through the date, region and service, and the Host, X-Amz-Date and Authorization
 * headers are added. Credentials are fetched from the provider on every request.
 */
package com.zentalia.lpvr.blelib.ota.download;

import com.zentalia.auth.Credentials;
import com.zentalia.auth.CredentialsProvider;
import com.zentalia.lpvr.utils.HexUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * Signs each request with AWS Signature Version 4 (headers host and x-amz-date).
 */
public class AwsInterceptor implements Interceptor {
    private final CredentialsProvider credentialsProvider;
    private final String serviceName;
    private final String region;

    public AwsInterceptor(CredentialsProvider credentialsProvider, String serviceName, String region) {
        this.credentialsProvider = credentialsProvider;
        this.serviceName = serviceName;
        this.region = region;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Credentials credentials = credentialsProvider.getCredentials();
        // The timestamp is formatted in UTC with a US locale so the digits and the Z suffix match
        // the expected format; its first 8 characters are the date used in the scope and the key.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String amzDate = format.format(new Date());
        String date = amzDate.substring(0, 8);
        HttpUrl url = request.url();
        // The port is added only when it differs from the scheme's default: https on 443 signs as
        // the bare host, and on 8443 as host:8443.
        String host = url.port() == HttpUrl.defaultPort(url.scheme()) ? url.host() : url.host() + ":" + url.port();

        Buffer body = new Buffer();
        if (request.body() != null) {
            // The body is copied into a buffer so its bytes can be hashed; with no body, the hash
            // covers zero bytes.
            request.body().writeTo(body);
        }
        List<String[]> query = new ArrayList<>();
        for (int i = 0; i < url.querySize(); i++) {
            String value = url.queryParameterValue(i);
            query.add(new String[]{encode(url.queryParameterName(i)), encode(value == null ? "" : value)});
        }
        // Pairs sort by encoded name and then by value, so a=2&b&a=1 becomes a=1&a=2&b=.
        query.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder canonicalQuery = new StringBuilder();
        for (String[] pair : query) {
            canonicalQuery.append(canonicalQuery.length() == 0 ? "" : "&").append(pair[0]).append('=').append(pair[1]);
        }
        String canonicalRequest = request.method() + "\n" + url.encodedPath() + "\n" + canonicalQuery + "\n"
                + "host:" + host + "\nx-amz-date:" + amzDate + "\n\nhost;x-amz-date\n" + sha256(body.readByteArray());
        String scope = date + "/" + region + "/" + serviceName + "/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8));
        byte[] key = hmac(("AWS4" + credentials.getSecretKey()).getBytes(StandardCharsets.UTF_8), date);
        // Each HMAC step keys the next: the secret with the date, then the region, then the
        // service, then the fixed aws4_request terminator.
        key = hmac(hmac(hmac(key, region), serviceName), "aws4_request");
        String signature = HexUtil.encodeHexStr(hmac(key, stringToSign), true);

        return chain.proceed(request.newBuilder()
                .header("Host", host)
                .header("X-Amz-Date", amzDate)
                .header("Authorization", "AWS4-HMAC-SHA256 Credential=" + credentials.getAccessKeyId() + "/" + scope
                        + ", SignedHeaders=host;x-amz-date, Signature=" + signature)
                .build());
    }

    private static String encode(String value) {
        try {
            // URLEncoder uses form encoding, so spaces, asterisks and tildes are rewritten into
            // the forms the signature's encoding expects: %20, %2A and a literal ~.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(byte[] data) throws IOException {
        try {
            return HexUtil.encodeHexStr(MessageDigest.getInstance("SHA-256").digest(data), true);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
