package ru.ralvotec.abi.stimate.proxy.server;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.http.HttpTokens;

/**
 * Rewrites the request line of a raw HTTP request from CP1251 to UTF-8 unless an ISWEB header is
 * present.
 */
class StimateRequestByteBufferNormalizer {
	
	private static final String IS_WEB_HEADER_NAME = "ISWEB";

	/**
	 * Returns the same buffer with its position restored when the request line or headers are
	 * incomplete, or when ISWEB is found. Otherwise returns a new buffer with position 0.
	 */
	static ByteBuffer normalize(ByteBuffer originalBuffer){
		
		// For now only works for non web-stimate requests
		
		// 1. READ First line of HTTP request and get the url
		
		// 2. Read all headers lines and detect if there is ISWEB header
		
		// 3. If ISWEB header is presented return original buffer
		
		// 4. Convert first line from CP1251 to UTF-8
		
		// 5. Create new buffer with new First line and remaining of original buffer
		
		if(originalBuffer.limit() == 0){
			return originalBuffer;
		}
		// 1.
		final int originalPosition = originalBuffer.position();
		byte[] uri = readLine(originalBuffer);
		// we expect to have at least one more line
		if(uri == null || uri.length == 0){
			originalBuffer.position(originalPosition);
			// request string is incomplete
			return originalBuffer;
		}
		// 2.
		byte[] line = readLine(originalBuffer);
		// Stops at the blank line ending the headers, or returns null when no more complete lines
		// exist; in that case the headers are incomplete and the original buffer is returned.
		while (line != null && line.length != 0) {
			// Requires at least "ISWEB" plus a colon and one more byte, e.g. "ISWEB:1" is 7 > 6.
			// The name is compared case-insensitively.
			if(line.length > IS_WEB_HEADER_NAME.length() + 1){
				String headerNamePrefix = new String(line, 0, IS_WEB_HEADER_NAME.length(), StandardCharsets.ISO_8859_1);
				if(IS_WEB_HEADER_NAME.equals(headerNamePrefix.toUpperCase())) {
					// 3.
					originalBuffer.position(originalPosition);
					return originalBuffer;
				}
			}
			line = readLine(originalBuffer);
		}
		if(line == null){
			originalBuffer.position(originalPosition);
			// headers section is incomplete
			return originalBuffer;
		}
		// at this stage originalBuffer.position is set to the end of headers section
		// 4. (url is already read)
	    byte[] normalizedUri = new String(uri, Charset.forName("CP1251")).getBytes(StandardCharsets.UTF_8);
		// Worked example: one Cyrillic byte in CP1251 becomes 2 bytes in UTF-8, so a URI with 3
		// Cyrillic letters grows by 3.
		int normalizedUriDelta = normalizedUri.length - uri.length;
		int normalizedBufferSize = originalBuffer.limit() + normalizedUriDelta;
		// 5.
		ByteBuffer normalizedBuffer = ByteBuffer.allocate(Math.max(originalBuffer.capacity(), normalizedBufferSize));
		normalizedBuffer.put(normalizedUri);
		// Skips the old request line but keeps its CRLF, so the rest is copied unchanged after the
		// new URI.
		originalBuffer.position(originalPosition + uri.length);
		normalizedBuffer.put(originalBuffer);
		normalizedBuffer.limit(normalizedBufferSize);
		normalizedBuffer.position(0);
		
		return normalizedBuffer;
	}
	
	private static byte[] readLine(ByteBuffer buffer) {
		int position = buffer.position();
		int nextNewLineIndex = indexOfNextNewLine(buffer);
		if(nextNewLineIndex == -1){
			return null;
		}
        // Length excludes the CRLF; the two get() calls below then move past it.
        byte[] result = new byte[nextNewLineIndex - position];
        buffer.get(result);
        buffer.get(); // skip CR
        buffer.get(); // skip LF
        
        return result;
    }

	/**
	 * Scans from the current position without moving it and returns the index of the CR in the
	 * first CRLF pair, or -1 if there is none.
	 */
	private static int indexOfNextNewLine(ByteBuffer buffer) {
		int position = buffer.position();
        int result = -1;
        while (buffer.hasRemaining()) {
        	byte ch = buffer.get();
        	if(HttpTokens.TOKENS[0xff & ch].getType() == HttpTokens.Type.CR && buffer.hasRemaining()) {
        		ch = buffer.get();
        		if(HttpTokens.TOKENS[0xff & ch].getType() == HttpTokens.Type.LF){
        			// Position is just past the LF, so minus 2 points at the CR.
        			result = buffer.position() - 2;
        			break;
        		}
        	}
        }
        buffer.position(position);
        
        return result;
    }
}
