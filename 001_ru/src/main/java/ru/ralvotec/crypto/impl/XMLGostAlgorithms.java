/*
 * Connects the GOST algorithm URIs to Apache XML Security. init runs the library's Init, maps the
 * digest and signature URIs to JCE algorithm names, and registers GostSignature as the class
 * behind the signature URI. The registered flag is guarded by the class lock and makes repeat
 * calls return at once. It is set only after every step has passed. GostSignature forwards each
 * library call to one java.security Signature from the provider named by JCP.PROVIDER_NAME, and
 * turns its checked exceptions into XMLSignatureException.
 */
package ru.ralvotec.crypto.impl;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.algorithms.SignatureAlgorithmSpi;
import org.apache.xml.security.signature.XMLSignatureException;

import ru.ZalteVio.JCP.JCP;

/**
 * Алгоритмы ГОСТ для XML-подписи (RFC 4051): хэш ГОСТ Р 34.11-94 и подпись ГОСТ Р 34.10-2001,
 * выполняемые провайдером JCP. Регистрируются в Apache XML Security один раз.
 */
public class XMLGostAlgorithms {

	public static final String URI_GOST_DIGEST = "http://www.w3.org/2001/04/xmldsig-more#gostr3411";
	public static final String URI_GOST_SIGN = "http://www.w3.org/2001/04/xmldsig-more#gostr34102001-gostr3411";

	/**
	 * Read and written only inside the synchronized init method.
	 */
	private static boolean registered = false;

	/**
	 * Инициализирует Apache XML Security и регистрирует в нём алгоритмы ГОСТ.
	 */
	public static synchronized void init() {
		if (registered)
			return;
		// Runs the library's own setup before the GOST entries are added to its registries.
		Init.init();
		// The digest URI maps to the MessageDigest algorithm GOST3411.
		JCEMapper.register(URI_GOST_DIGEST, new JCEMapper.Algorithm("", "GOST3411", "MessageDigest"));
		// For the signature URI, the key algorithm GOST3410EL is recorded together with the JCE
		// signature name.
		JCEMapper.register(URI_GOST_SIGN, new JCEMapper.Algorithm("GOST3410EL", "GOST3411withGOST3410EL", "Signature"));
		try {
			// Without this step, an XMLSignature built with URI_GOST_SIGN would find no
			// implementation class. The library creates GostSignature through its no-argument
			// constructor.
			SignatureAlgorithm.register(URI_GOST_SIGN, GostSignature.class);
		} catch (Exception e) {
			throw new IllegalStateException("Не удалось зарегистрировать алгоритм подписи ГОСТ", e);
		}
		registered = true;
	}

	/**
	 * Подпись ГОСТ Р 34.10-2001 с хэшем ГОСТ Р 34.11-94 для Apache XML Security.
	 */
	public static class GostSignature extends SignatureAlgorithmSpi {

		/**
		 * One Signature per instance. Its calls must follow this order: initSign or initVerify,
		 * then the update calls, then sign or verify.
		 */
		private final Signature signature;

		public GostSignature() throws XMLSignatureException {
			try {
				// Because the provider name is fixed, a missing provider shows up as
				// XMLSignatureException at the moment the library creates this class.
				signature = Signature.getInstance("GOST3411withGOST3410EL", JCP.PROVIDER_NAME);
			} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
				throw new XMLSignatureException("empty", new Object[] {e.getMessage()}, e);
			}
		}

		@Override
		protected String engineGetURI() {
			return URI_GOST_SIGN;
		}

		@Override
		protected String engineGetJCEAlgorithmString() {
			return signature.getAlgorithm();
		}

		@Override
		protected String engineGetJCEProviderName() {
			return signature.getProvider().getName();
		}

		@Override
		protected void engineUpdate(byte[] input) throws XMLSignatureException {
			// Both shorter overloads forward to the three-argument form, so every update goes
			// through one exception mapping.
			engineUpdate(input, 0, input.length);
		}

		@Override
		protected void engineUpdate(byte input) throws XMLSignatureException {
			// A single byte is wrapped in a one-element array.
			engineUpdate(new byte[] {input}, 0, 1);
		}

		@Override
		protected void engineUpdate(byte[] buf, int offset, int len) throws XMLSignatureException {
			try {
				signature.update(buf, offset, len);
			} catch (SignatureException e) {
				throw new XMLSignatureException("empty", new Object[] {e.getMessage()}, e);
			}
		}

		@Override
		protected void engineInitSign(Key key) throws XMLSignatureException {
			try {
				// A key that is not a PrivateKey fails the cast and is reported through the same
				// exception as an invalid key.
				signature.initSign((PrivateKey) key);
			} catch (InvalidKeyException | ClassCastException e) {
				throw new XMLSignatureException("empty", new Object[] {e.getMessage()}, e);
			}
		}

		@Override
		protected void engineInitSign(Key key, SecureRandom random) throws XMLSignatureException {
			try {
				signature.initSign((PrivateKey) key, random);
			} catch (InvalidKeyException | ClassCastException e) {
				throw new XMLSignatureException("empty", new Object[] {e.getMessage()}, e);
			}
		}

		@Override
		protected void engineInitSign(Key key, AlgorithmParameterSpec params) throws XMLSignatureException {
			// params is ignored; the call behaves exactly like initSign(key).
			engineInitSign(key);
		}

		@Override
		protected byte[] engineSign() throws XMLSignatureException {
			try {
				return signature.sign();
			} catch (SignatureException e) {
				throw new XMLSignatureException("empty", new Object[] {e.getMessage()}, e);
			}
		}

		@Override
		protected void engineInitVerify(Key key) throws XMLSignatureException {
			try {
				// A key that is not a PublicKey fails the cast and is reported the same way.
				signature.initVerify((PublicKey) key);
			} catch (InvalidKeyException | ClassCastException e) {
				throw new XMLSignatureException("empty", new Object[] {e.getMessage()}, e);
			}
		}

		@Override
		protected boolean engineVerify(byte[] sig) throws XMLSignatureException {
			try {
				return signature.verify(sig);
			} catch (SignatureException e) {
				throw new XMLSignatureException("empty", new Object[] {e.getMessage()}, e);
			}
		}

		@Override
		protected void engineSetParameter(AlgorithmParameterSpec params) throws XMLSignatureException {
			// Any parameter spec is rejected here, unlike the initSign overload, which ignores its
			// spec.
			throw new XMLSignatureException("empty", new Object[] {"Параметры подписи ГОСТ не задаются"});
		}

		@Override
		protected void engineSetHMACOutputLength(int length) throws XMLSignatureException {
			// Any HMAC output length is refused for this signature.
			throw new XMLSignatureException("empty", new Object[] {"Длина HMAC для подписи ГОСТ не задаётся"});
		}
	}
}
