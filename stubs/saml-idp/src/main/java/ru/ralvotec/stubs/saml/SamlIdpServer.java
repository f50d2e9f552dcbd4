/*
 * Stand-in for a SAML 2 identity provider (a sign-in service that can't be had here): a small HTTP server on
 * 127.0.0.1 for the program's SAML login. It serves its metadata with its signing certificate (GET /metadata, and
 * the file saml-idp-metadata.xml it writes in the working folder), takes the program's AuthnRequest at GET /login
 * (HTTP-Redirect binding), asks for a user of its own list (saml-idp-users.json) and posts a Response with a signed
 * Assertion for that user back to the AssertionConsumerServiceURL the request names (the program's /saml/SSO).
 * The signing key is the throw-away saml-idp.jks; the XML signature is the JDK's.
 */
package ru.ralvotec.stubs.saml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Unlike a full SAML identity provider, it keeps no sign-in session of its own, so each
 * AuthnRequest at /login shows the form again. It checks no signature on the AuthnRequest and does
 * not match the AssertionConsumerServiceURL or the Issuer against known service providers. The
 * Response is posted to whatever location the request names, with the request's Issuer as the
 * audience.
 */
public class SamlIdpServer {

    private static final String SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

    /** A user of the IdP's list: login (the NameID), password and the attributes sent with the assertion. */
    public static class User {
        String login;
        String password;
        Map<String, String> attributes = new HashMap<>();
    }

    private final List<User> users;
    private final PrivateKey key;
    private final X509Certificate certificate;
    private HttpServer server;

    public SamlIdpServer(List<User> users) throws Exception {
        this.users = users;
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = SamlIdpServer.class.getResourceAsStream("/saml-idp.jks")) {
            keyStore.load(in, "saml-idp".toCharArray());
        }
        key = (PrivateKey) keyStore.getKey("idp", "saml-idp".toCharArray());
        certificate = (X509Certificate) keyStore.getCertificate("idp");
    }

    public static void main(String[] args) throws Exception {
        SamlIdpServer idp = new SamlIdpServer(readUsers());
        idp.start(Integer.getInteger("saml-idp.port", 8082));
        Files.write(Paths.get("saml-idp-metadata.xml"), idp.metadata().getBytes(StandardCharsets.UTF_8));
        System.out.println("SAML IdP stand-in listens on " + idp.getBaseUrl() + ", metadata in "
                + Paths.get("saml-idp-metadata.xml").toAbsolutePath());
    }

    public static List<User> readUsers() throws IOException {
        try (InputStream in = SamlIdpServer.class.getResourceAsStream("/saml-idp-users.json")) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), new TypeToken<List<User>>() {
            }.getType());
        }
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/metadata", e -> send(e, "application/samlmetadata+xml", metadata()));
        server.createContext("/login", this::login);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The IdP's entity id and the base of its URLs. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String metadata() {
        return "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\""
                + " entityID=\"" + getBaseUrl() + "\">"
                + "<md:IDPSSODescriptor protocolSupportEnumeration=\"" + SAMLP + "\">"
                + "<md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + encodedCertificate()
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:NameIDFormat>urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified</md:NameIDFormat>"
                + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\""
                + getBaseUrl() + "/login\"/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
    }

    /**
     * GET: the AuthnRequest of the HTTP-Redirect binding (deflated, Base64), answered with the login form. POST: the
     * form; a user of the list with the right password gets the signed Response posted back to the program.
     */
    private void login(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
                }
                User user = users.stream().filter(u -> u.login.equals(params.get("login"))
                        && u.password.equals(params.get("password"))).findFirst().orElse(null);
                if (user == null) {
                    send(exchange, "text/html; charset=UTF-8", loginForm(params, "Неверное имя пользователя или пароль"));
                    return;
                }
                String response = Base64.getEncoder().encodeToString(response(user, params.get("requestId"),
                        params.get("acs"), params.get("sp")).getBytes(StandardCharsets.UTF_8));
                send(exchange, "text/html; charset=UTF-8", "<html><body onload=\"document.forms[0].submit()\">"
                        + "<form method=\"post\" action=\"" + escape(params.get("acs")) + "\">"
                        + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + response + "\"/>"
                        + (params.get("RelayState") != null ? "<input type=\"hidden\" name=\"RelayState\" value=\""
                                + escape(params.get("RelayState")) + "\"/>" : "")
                        + "<noscript><button type=\"submit\">Продолжить</button></noscript></form></body></html>");
                return;
            }
            // Of the AuthnRequest only ID, AssertionConsumerServiceURL and the Issuer are read. A
            // NameIDPolicy, ForceAuthn or IsPassive in it has no effect, so even a passive request
            // is answered with the interactive form, where the SAML profile forbids visible
            // interaction.
            Element request = inflate(params.get("SAMLRequest"));
            params.put("requestId", request.getAttribute("ID"));
            params.put("acs", request.getAttribute("AssertionConsumerServiceURL"));
            params.put("sp", request.getElementsByTagNameNS(SAML, "Issuer").item(0).getTextContent().trim());
            send(exchange, "text/html; charset=UTF-8", loginForm(params, null));
        } catch (Exception e) {
            e.printStackTrace();
            byte[] body = ("Ошибка: " + e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String loginForm(Map<String, String> params, String error) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>Вход (SAML IdP)</title></head><body>")
                .append("<h3>Вход через SAML IdP</h3>");
        if (error != null) {
            html.append("<p id=\"error\" style=\"color:#b00000\">").append(escape(error)).append("</p>");
        }
        html.append("<form method=\"post\" action=\"/login\">");
        for (String name : new String[] {"requestId", "acs", "sp", "RelayState"}) {
            if (params.get(name) != null) {
                html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                        .append(escape(params.get(name))).append("\"/>");
            }
        }
        return html.append("<p>Пользователь <input id=\"login\" name=\"login\"/></p>")
                .append("<p>Пароль <input id=\"password\" name=\"password\" type=\"password\"/></p>")
                .append("<button id=\"submit\" type=\"submit\">Войти</button></form></body></html>").toString();
    }

    /** A Response to the request, its Assertion for the user signed with the IdP's key. */
    private String response(User user, String requestId, String acs, String sp) throws Exception {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String notOnOrAfter = now.plus(5, ChronoUnit.MINUTES).toString();
        StringBuilder attributes = new StringBuilder();
        for (Map.Entry<String, String> attribute : user.attributes.entrySet()) {
            attributes.append("<saml:Attribute Name=\"").append(escape(attribute.getKey())).append("\">")
                    .append("<saml:AttributeValue xsi:type=\"xs:string\">").append(escape(attribute.getValue()))
                    .append("</saml:AttributeValue></saml:Attribute>");
        }
        String xml = "<samlp:Response xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\""
                + " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\""
                + " Destination=\"" + escape(acs) + "\" InResponseTo=\"" + escape(requestId) + "\">"
                + "<saml:Issuer>" + getBaseUrl() + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
                + "<saml:Issuer>" + getBaseUrl() + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">"
                + escape(user.login) + "</saml:NameID>"
                + "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
                + "<saml:SubjectConfirmationData NotOnOrAfter=\"" + notOnOrAfter + "\" Recipient=\"" + escape(acs)
                + "\" InResponseTo=\"" + escape(requestId) + "\"/></saml:SubjectConfirmation></saml:Subject>"
                + "<saml:Conditions NotBefore=\"" + now.minus(1, ChronoUnit.MINUTES) + "\" NotOnOrAfter=\"" + notOnOrAfter + "\">"
                + "<saml:AudienceRestriction><saml:Audience>" + escape(sp) + "</saml:Audience></saml:AudienceRestriction>"
                + "</saml:Conditions>"
                + "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"_" + UUID.randomUUID() + "\">"
                + "<saml:AuthnContext><saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:Password"
                + "</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement>"
                + "<saml:AttributeStatement>" + attributes + "</saml:AttributeStatement>"
                + "</saml:Assertion></samlp:Response>";
        Document document = parse(xml.getBytes(StandardCharsets.UTF_8));
        Element assertion = (Element) document.getElementsByTagNameNS(SAML, "Assertion").item(0);
        assertion.setIdAttribute("ID", true);
        sign(assertion, (Element) assertion.getElementsByTagNameNS(SAML, "Subject").item(0));
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    /** An enveloped signature of the element (exclusive canonicalization, RSA-SHA256), placed before the given child. */
    private void sign(Element element, Element before) throws Exception {
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
        Reference reference = factory.newReference("#" + element.getAttribute("ID"),
                factory.newDigestMethod(DigestMethod.SHA256, null),
                List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                null, null);
        SignedInfo signedInfo = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
                Collections.singletonList(reference));
        KeyInfoFactory keyInfoFactory = factory.getKeyInfoFactory();
        DOMSignContext context = new DOMSignContext(key, element, before);
        context.setDefaultNamespacePrefix("ds");
        factory.newXMLSignature(signedInfo, keyInfoFactory.newKeyInfo(Collections.singletonList(
                keyInfoFactory.newX509Data(Collections.singletonList(certificate))))).sign(context);
    }

    private String encodedCertificate() {
        try {
            return Base64.getEncoder().encodeToString(certificate.getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Element inflate(String samlRequest) throws Exception {
        byte[] deflated = Base64.getMimeDecoder().decode(samlRequest);
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        try (InputStream in = new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true))) {
            in.transferTo(xml);
        }
        return parse(xml.toByteArray()).getDocumentElement();
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static void parse(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
