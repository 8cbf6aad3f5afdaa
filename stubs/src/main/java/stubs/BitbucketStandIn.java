/*
 * Stand-in for Bitbucket, the remote application that installs the plug-in's Connect applications.
 * It is not Bitbucket: it keeps the add-ons it has installed, per account, and serves what the
 * plug-in's BitbucketClient calls (the add-on status and the signed uninstall request), plus two
 * actions that do what Bitbucket's own install and uninstall do: POST /install
 * (descriptor=<descriptor URL>&uuid=<account uuid>&username=<account name>) and POST /uninstall
 * (addonKey=<key>&uuid=<account uuid>), each answering with the plug-in's status.
 *
 * Setting (system property): bitbucket.port (default 7990, 0 for any free port).
 */
package stubs;

import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.core.reader.NimbusJwtReaderFactory;
import com.atlassian.jwt.core.writer.JsonSmartJwtJsonBuilder;
import com.atlassian.jwt.core.writer.JwtClaimsBuilder;
import com.atlassian.jwt.core.writer.NimbusJwtWriterFactory;
import com.atlassian.jwt.httpclient.CanonicalHttpUriRequest;
import com.atlassian.jwt.writer.JwtJsonBuilder;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jwt.JWTClaimsSet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class BitbucketStandIn {
    private static final String STATUS_PATH = "/api/internal/account/";
    private static final String JWT_PREFIX = "JWT ";

    /**
     * Installed add-ons, by account uuid and add-on key.
     */
    private final Map<String, AddonInstallation> installations = new ConcurrentHashMap<>();
    private final CloseableHttpClient httpClient = HttpClients.createSystem();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    public BitbucketStandIn(final int port) throws IOException {
        // Listens on the loopback interface only, so unlike Bitbucket it can be reached only by
        // programs on this machine.
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // Several at once: an uninstall action waits on the plug-in, which calls back for the status.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(STATUS_PATH, exchange -> answer(exchange, () -> status(exchange)));
        server.createContext("/api/2.0/addon", exchange -> answer(exchange, () -> deleteAddon(exchange)));
        server.createContext("/install", exchange -> answer(exchange, () -> install(parameters(exchange))));
        server.createContext("/uninstall", exchange -> answer(exchange, () -> uninstall(parameters(exchange))));
        server.start();
    }

    /**
     * The base URL that this Bitbucket sends in its lifecycle payloads.
     */
    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Installations live only in this object's map, so unlike Bitbucket they are gone when the
     * process ends.
     */
    public boolean hasAddon(final String accountUuid, final String addonKey) {
        return installations.containsKey(key(accountUuid, addonKey));
    }

    private static String key(final String accountUuid, final String addonKey) {
        return accountUuid + " " + addonKey;
    }

    public void stop() throws IOException {
        server.stop(0);
        httpClient.close();
    }

    /**
     * GET /api/internal/account/{uuid}/addons/{key}/status: 404 for an add-on the account lacks;
     * with a JWT, 204 when it is signed with the installation's shared secret and 401 when not.
     */
    private int status(final HttpExchange exchange) throws IOException {
        final String[] path = exchange.getRequestURI().getRawPath().substring(STATUS_PATH.length()).split("/");
        final AddonInstallation installation = installations.get(
                key(URLDecoder.decode(path[0], "UTF-8"), URLDecoder.decode(path[2], "UTF-8")));
        if (installation == null) {
            return 404;
        }
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization == null || isSignedWith(authorization, installation.sharedSecret) ? 204 : 401;
    }

    /**
     * DELETE /api/2.0/addon: removes the installation whose client key is the token's subject.
     */
    private int deleteAddon(final HttpExchange exchange) {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        final String clientKey;
        try {
            clientKey = JWTClaimsSet.parse(JWSObject.parse(authorization.substring(JWT_PREFIX.length()))
                    .getPayload().toJSONObject()).getSubject();
        } catch (Exception e) {
            return 401;
        }
        for (final Map.Entry<String, AddonInstallation> entry : installations.entrySet()) {
            if (entry.getValue().clientKey.equals(clientKey)) {
                if (!isSignedWith(authorization, entry.getValue().sharedSecret)) {
                    return 401;
                }
                installations.remove(entry.getKey());
                return 204;
            }
        }
        return 404;
    }

    /**
     * Bitbucket's install: reads the descriptor, sends the install payload with a new client key
     * and shared secret to its lifecycle.installed URL, and keeps the add-on when that succeeds.
     */
    private int install(final Map<String, String> parameters) throws IOException {
        final JsonObject descriptor;
        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(parameters.get("descriptor")))) {
            if (response.getStatusLine().getStatusCode() != 200) {
                return response.getStatusLine().getStatusCode();
            }
            descriptor = new JsonParser().parse(EntityUtils.toString(response.getEntity())).getAsJsonObject();
        }
        final byte[] secret = new byte[32];
        random.nextBytes(secret);
        // Unlike Bitbucket, the descriptor is not checked before use: a missing key, baseUrl or
        // lifecycle entry gives null, the call on it throws, and answer turns that into a 500.
        final AddonInstallation installation = new AddonInstallation(
                parameters.get("uuid"), parameters.get("username"), descriptor.get("key").getAsString(),
                "connection:" + UUID.randomUUID(), Base64.getUrlEncoder().withoutPadding().encodeToString(secret),
                descriptor.get("baseUrl").getAsString(),
                descriptor.getAsJsonObject("lifecycle").get("uninstalled").getAsString());
        final JsonObject payload = installation.payload("installed");
        payload.addProperty("sharedSecret", installation.sharedSecret);
        final int status = post(installation.pluginBaseUrl
                + descriptor.getAsJsonObject("lifecycle").get("installed").getAsString(), payload, null);
        if (status >= 200 && status < 300) {
            installations.put(key(installation.accountUuid, installation.addonKey), installation);
        }
        return status;
    }

    /**
     * Bitbucket's uninstall: forgets the add-on, then sends the uninstall payload, signed with the
     * shared secret, to its lifecycle.uninstalled URL.
     */
    private int uninstall(final Map<String, String> parameters) throws IOException {
        final AddonInstallation installation = installations.remove(key(parameters.get("uuid"), parameters.get("addonKey")));
        if (installation == null) {
            return 404;
        }
        final URL url = new URL(installation.pluginBaseUrl + installation.uninstalledPath);
        final long now = System.currentTimeMillis() / 1000;
        final JwtJsonBuilder claims = new JsonSmartJwtJsonBuilder()
                .issuedAt(now)
                .expirationTime(now + 180)
                .issuer(installation.clientKey);
        try {
            JwtClaimsBuilder.appendHttpRequestClaims(claims,
                    new CanonicalHttpUriRequest("POST", url.getPath(), new URL(installation.pluginBaseUrl).getPath()));
        } catch (Exception e) {
            throw new IOException("Cannot compute the query string hash", e);
        }
        final String jwt = new NimbusJwtWriterFactory()
                .macSigningWriter(SigningAlgorithm.HS256, installation.sharedSecret)
                .jsonToJwt(claims.build());
        return post(url.toString(), installation.payload("uninstalled"), JWT_PREFIX + jwt);
    }

    private boolean isSignedWith(final String authorization, final String sharedSecret) {
        try {
            final String jwt = authorization.substring(JWT_PREFIX.length());
            new NimbusJwtReaderFactory(issuer -> true, issuer -> sharedSecret)
                    .getReader(jwt)
                    .readAndVerify(jwt, Collections.emptyMap());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private int post(final String url, final JsonObject payload, final String authorization) throws IOException {
        final HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(payload.toString(), ContentType.APPLICATION_JSON));
        if (authorization != null) {
            post.setHeader("Authorization", authorization);
        }
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            return response.getStatusLine().getStatusCode();
        }
    }

    /**
     * The query and form parameters of a request.
     */
    private static Map<String, String> parameters(final HttpExchange exchange) throws IOException {
        final String query = exchange.getRequestURI().getRawQuery();
        final String body = new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
        final Map<String, String> parameters = new HashMap<>();
        for (final String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            final String[] nameAndValue = pair.split("=", 2);
            if (nameAndValue.length == 2) {
                parameters.put(URLDecoder.decode(nameAndValue[0], "UTF-8"), URLDecoder.decode(nameAndValue[1], "UTF-8"));
            }
        }
        return parameters;
    }

    /**
     * Answers with the status that the action gives, or 500 when it fails.
     */
    private static void answer(final HttpExchange exchange, final Action action) throws IOException {
        int status;
        try {
            status = action.run();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            status = 500;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private interface Action {
        int run() throws IOException;
    }

    public static void main(final String[] args) throws IOException {
        final BitbucketStandIn bitbucket = new BitbucketStandIn(Integer.getInteger("bitbucket.port", 7990));
        System.out.println("Bitbucket stand-in listening on " + bitbucket.getBaseUrl());
    }

    /**
     * An add-on that an account has installed.
     */
    private final class AddonInstallation {
        private final String accountUuid;
        private final String accountName;
        private final String addonKey;
        private final String clientKey;
        private final String sharedSecret;
        private final String pluginBaseUrl;
        private final String uninstalledPath;

        private AddonInstallation(final String accountUuid, final String accountName, final String addonKey,
                                  final String clientKey, final String sharedSecret, final String pluginBaseUrl,
                                  final String uninstalledPath) {
            this.accountUuid = accountUuid;
            this.accountName = accountName;
            this.addonKey = addonKey;
            this.clientKey = clientKey;
            this.sharedSecret = sharedSecret;
            this.pluginBaseUrl = pluginBaseUrl;
            this.uninstalledPath = uninstalledPath;
        }

        private JsonObject payload(final String eventType) {
            final JsonObject principal = new JsonObject();
            principal.addProperty("uuid", accountUuid);
            principal.addProperty("username", accountName);
            final JsonObject payload = new JsonObject();
            payload.addProperty("key", addonKey);
            payload.addProperty("clientKey", clientKey);
            payload.addProperty("baseUrl", getBaseUrl());
            payload.addProperty("eventType", eventType);
            payload.add("principal", principal);
            return payload;
        }
    }
}
