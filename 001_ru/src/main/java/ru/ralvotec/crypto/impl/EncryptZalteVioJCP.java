/*
 * Declares an empty public class with no fields or methods.
 */
package ru.ralvotec.crypto.impl;

public class EncryptZalteVioJCP {
}
