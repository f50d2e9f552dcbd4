package ru.ralvotec.mail;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.PreencodedMimeBodyPart;

import org.apache.commons.io.IOUtils;

import ru.ralvotec.common.concurrency.Lazy;

/**
 * Static helpers converting between raw MIME messages and self-contained HTML; not instantiable.
 */
public class MimeUtils {

  /**
   * Matches img tags whose src refers to a "cid:" resource.
   */
  private static final Pattern PATTERN_IMG_CID =
      Pattern
          .compile("(?is)(<img.+?src\\s*=\\s*[\\\"\'])(cid:[^\\\"\']+?)([\\\"\'])");

  /**
   * Matches img tags whose src is a Base64 encoded data URL.
   */
  private static final Pattern PATTERN_IMG_BASE64 =
      Pattern
          .compile("(?is)(<img.+?src\\s*=\\s*[\"\'])(data:image\\/\\w+?;base64,[^\"\']+?)([\"\'])");

  /**
   * Matches the meta tag declaring the HTML charset.
   */
  private static final Pattern PATTERN_HTML_CHARSET =
      Pattern.compile("(?is)<meta\\s+content\\s*=\\s*" +
          "['\"]text\\/html;\\s+charset=([^'\"]+)[\"'][^>]*>");

  /**
   * One shared mail session with empty properties, created on first use and reused by both
   * conversion directions.
   */
  private static final Lazy<Session> session = new Lazy<>(
      () -> Session.getInstance(new Properties()));

  /**
   * Instantiates MIME message using given {@code mime} string and extracts
   * content of HTML part, replacing any internal references to resources
   * (like images) with Base64 encoded data.
   *
   * @param mime Raw MIME message string
   * @return HTML body part of given MIME message
   */
  public static String mimeToHtml(final String mime) {
    Preconditions.checkNotNull(mime);

    // Encodes with the platform default charset, so non-ASCII raw input depends on the JVM's
    // default.
    final byte[] data = mime.getBytes();

    return mimeToHtml(data);
  }

  /**
   * Instantiates MIME message using given {@code mime} string and extracts
   * content of HTML part, replacing any internal references to resources
   * (like images) with Base64 encoded data.
   *
   * @param mime Raw MIME message string
   * @return HTML body part of given MIME message
   */
  public static String mimeToHtml(final byte[] mime) {

    Preconditions.checkNotNull(mime);

    try {
      final MimeMessage message =
          new MimeMessage(MimeUtils.getSession(), new ByteArrayInputStream(
              mime));

      final Object content = message.getContent();

      if (content instanceof String) {

        // A single-part message returns its text as is, without any cid substitution.
        return (String) content;

      } else if (content instanceof MimeMultipart) {

        final MimeMultipart multipart = (MimeMultipart) content;

        final HashMap<String, MimeBodyPart> resources = new HashMap<>();

        processMultipart(multipart, resources);

        // This key is the marker processMultipart stores the HTML part under; if several HTML
        // parts exist, the last one visited wins.
        final MimeBodyPart htmlPart = resources.get("__html_body_part__");

        if (htmlPart == null) {
          throw new MimeConvertException(
              "HTML body part not found in MIME message");
        }
        String htmlContent = null;
        final Object htmlPartContent = htmlPart.getDataHandler().getContent();

        if (htmlPartContent instanceof String) {

          htmlContent = (String) htmlPartContent;

        } else if (htmlPartContent instanceof InputStream) {

          String contentType =
              htmlPart.getDataHandler().getContentType().toLowerCase();
          // Strips a trailing angle bracket that some content types carry, since ContentType
          // parsing would otherwise include it in the charset value.
          if (contentType.endsWith(">")) {
            contentType = contentType.substring(0, contentType.length() - 1);
          }

          String encoding =
              new ContentType(contentType).getParameter("charset");

          // Without a charset parameter the stream is read in the JVM default charset.
          if (encoding == null) {
            encoding = Charset.defaultCharset().name();
          }

          htmlContent =
              IOUtils.toString((InputStream) htmlPartContent, encoding);

        } else {
          throw new MimeConvertException(
              "HTML body part content must be instance of String or InputStream");
        }

        final Matcher matcher = PATTERN_IMG_CID.matcher(htmlContent);

        final StringBuilder html = new StringBuilder();
        int pos = 0;
        while (matcher.find()) {
          // Copies everything up to and including the opening quote, so only the cid value itself
          // is replaced.
          html.append(htmlContent, pos, matcher.end(1));

          final String imgName = matcher.group(2).substring("cid:".length());

          String imageBase64 = "";

          // Content-IDs are stored with angle brackets, e.g. src "cid:a.png" looks up "<a.png>"; a
          // missing image part is reported as a conversion error.
          final MimeBodyPart imagePart = resources.get('<' + imgName + '>');
          if (imagePart == null) {
            throw new MimeConvertException("Image part not found in MIME message: " + imgName);
          }

          // Uses the raw, still-encoded bytes, assuming the image part is already Base64
          // transfer-encoded.
          String base64Data = IOUtils.toString(imagePart.getRawInputStream());
          // MIME Base64 wraps lines; a data URL needs one unbroken string.
          base64Data = base64Data.replace("\r\n", "");
          final ContentType contentType =
              new ContentType(imagePart.getContentType());
          imageBase64 =
              "data:" + contentType.getBaseType() + ";base64," + base64Data;

          html.append(imageBase64);
          html.append(htmlContent, matcher.start(3), matcher.end(3));
          // Resumes after the closing quote, which was appended just above.
          pos = matcher.end();
        }

        html.append(htmlContent, pos, htmlContent.length());

        return html.toString();

      } else {
        throw new MimeConvertException(
            "Only plain or multipart messages are supported");
      }
    } catch (MessagingException | IOException e) {
      throw new MimeConvertException("Error while converting MIME to HTML", e);
    }
  }

  /**
   * Creates MIME envelop for given {@code html} string.
   * Erxtracts charset name from {@code html} using {@link MimeUtils#
   * PATTERN_HTML_CHARSET} Regexp pattern to determine properly charset for
   * output MIME string.
   * If there is no such meta-tag in HTML or if it's charset name cannot be
   * deremined correctly, a {@link MimeConvertException} is thrown.
   *
   * @param html HTML message string
   * @return MIME envelop of given {@code html} string
   * @throws MimeConvertException if charset cannot be determined correctly.
   */
  public static String htmlToMime(final String html) {

    Preconditions.checkNotNull(html);

    final Matcher charsetMatcher = PATTERN_HTML_CHARSET.matcher(html);

    if (charsetMatcher.find()) {
      // An empty charset value falls through to the exception below.
      if (!Strings.isNullOrEmpty(charsetMatcher.group(1))) {
        return htmlToMime(
            html,
            charsetMatcher.group(1));
      }
    }

    throw new MimeConvertException(
        "Cannot determine charset for given HTML. Use convertation method " +
            "with explicity defined charset (e.g. htmlToMime(someHtml, \"utf-8\"))");
  }

  /**
   * Creates MIME envelop for given {@code html} string.
   *
   * @param html    HTML message string
   * @param charset Charset name to encode HTML content into MIME
   * @return MIME envelop of given {@code html} string
   */
  public static String htmlToMime(
      final String html,
      final String charset) {
    Preconditions.checkNotNull(html);

    try {

      final MimeMultipart mimeMultipart = new MimeMultipart();

      // multipart/related lets the HTML part reference the image parts by Content-ID.
      mimeMultipart.setSubType("related");

      final Matcher matcher = PATTERN_IMG_BASE64.matcher(html);

      final StringBuilder sb = new StringBuilder();

      int imageIndex = 0;
      int pos = 0;

      while (matcher.find()) {
        // Copies the text between the previous match and this one; pos then skips the whole match,
        // which is rebuilt piece by piece.
        sb.append(html, pos, matcher.start());
        pos = matcher.end();

        sb.append(html, matcher.start(1), matcher.end(1));

        final String dataUrl = matcher.group(2);

        final int base64PrefixIdx = dataUrl.indexOf(";base64,");
        // Subtype is the text between "data:image/" and ";base64,", e.g. "png" from
        // "data:image/png;base64,...".
        final String subtype =
            dataUrl.substring("data:image/".length(), base64PrefixIdx);
        final String data = dataUrl.substring(base64PrefixIdx + ";base64,".length());

        // Names are unique per call by index, e.g. the second PNG becomes "__image_1.png".
        final String cid =
            "__image_" + imageIndex++ + '.'
                + subtype;

        sb.append("cid:" + cid);

        sb.append(html, matcher.start(3), matcher.end(3));

        final PreencodedMimeBodyPart part =
            new PreencodedMimeBodyPart("base64");

        part.addHeader(
            "Content-Location",
            "file:///" + cid);

        // Decoding then re-encoding with the MIME encoder normalises the data into line-wrapped
        // Base64; invalid Base64 throws IllegalArgumentException, which is not wrapped.
        final byte[] dataBytes = Base64.getDecoder().decode(data);

        // Preencoded part writes this text as is under the base64 transfer encoding, so it must
        // already be encoded.
        part.setContent(
            Base64.getMimeEncoder().encodeToString(dataBytes) + "\r\n",
            "image/" + subtype);

        part.setContentID('<' + cid + '>');

        mimeMultipart.addBodyPart(part);
      }

      sb.append(html, pos, html.length());

      final PreencodedMimeBodyPart part =
          new PreencodedMimeBodyPart("base64");

      part.addHeader("Content-Location", "file:///content.htm");

      part
          .setText(
              Base64.getMimeEncoder().encodeToString(
                  sb.toString().getBytes(charset))
                  + "\r\n",
              charset,
              "html");

      // Inserted at index 0 so the HTML is the first part of the related multipart, ahead of the
      // images added in the loop.
      mimeMultipart.addBodyPart(
          part,
          0);

      final MimeMessage mimeMessage =
          new MimeMessage(MimeUtils.getSession());
      mimeMessage.setContent(
          mimeMultipart,
          "multipart/related");

      // saveChanges fills in MIME headers; the generated Message-ID is then removed so identical
      // HTML gives identical output apart from other generated headers.
      mimeMessage.saveChanges();
      mimeMessage.removeHeader("Message-ID");

      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      mimeMessage.writeTo(baos);
      // All parts are Base64 encoded, so the written message is expected to be ASCII.
      return baos.toString("ASCII");
    } catch (MessagingException | IOException e) {
      throw new MimeConvertException("Error while converting HTML to MIME", e);
    }
  }

  private static Session getSession() {
    return session.get();
  }

  /**
   * Walks the tree depth first, collecting the HTML part and image parts with a Content-ID; nested
   * alternative and related multiparts are descended, other types ignored.
   */
  private static void processMultipart(
      final MimeMultipart multipart,
      final Map<String, MimeBodyPart> resources)
      throws MessagingException, IOException {

    final int count = multipart.getCount();

    for (int i = 0; i < count; i++) {

      final BodyPart part = multipart.getBodyPart(i);

      if (!(part instanceof MimeBodyPart)) {
        throw new MimeConvertException(
            "Only MIME message's parts are supported");
      }

      final MimeBodyPart mimePart = (MimeBodyPart) part;

      if (mimePart.getContentType() == null) {
        throw new MimeConvertException(
            "MIME body part content type cannot be null");
      }

      // Uses startsWith because the content type may carry parameters such as charset.
      if (mimePart.getContentType().startsWith("text/html")) {
        resources.put("__html_body_part__", mimePart);
      } else if (mimePart.getContentType().startsWith("image/")
          && !Strings.isNullOrEmpty(mimePart.getContentID())) {

        resources.put(
            mimePart.getContentID(),
            mimePart);

      } else if (mimePart.getContentType().startsWith("multipart/alternative")
          || mimePart.getContentType().startsWith("multipart/related")) {

        final MimeMultipart subpart = (MimeMultipart) mimePart.getContent();
        processMultipart(subpart, resources);
      }
    }
  }

  private MimeUtils() {
  }
}
