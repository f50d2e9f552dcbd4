/*
 * Shared message texts for self-test results. Interface fields are implicitly public static final,
 * so the explicit final and static modifiers below change nothing.
 */
package ru.ZalteVio.JCP.tools;

/**
 * Интерфейс, содержащий все используемые сообщения самотестов.
 */

public interface SelfTesterMessages {

String digestIncorrect = "Digest is incorrect";
String signatureIncorrect = "Signature is incorrect";
String signatureTestFailed = "Signature test failed";

String invalidParameters = "Invalid parameters";

/**
 * Each cipher message below is built from this prefix. For example, cipherSimpleError reads
 * "Cipher error: simple mode works incorrectly".
 */
String cipherErrorPrefix = "Cipher error: ";
String cipherSimpleError = cipherErrorPrefix + "simple mode works incorrectly";
String cipherGammingError = cipherErrorPrefix + "gamming mode works incorrectly";
String cipherFeedbackError = cipherErrorPrefix + "feedback gamming mode works incorrectly";
String cipherChainingError = cipherErrorPrefix + "chaining mode works incorrectly";
String cipherImitaError = cipherErrorPrefix + "imita mode works incorrectly";

String digestsCorrupted = "Digests corrupted";

/**
 * Prefix text for self-tester error messages.
 */
String selfTesterErrorPrefix = "SelfTester Error: ";

String testPhiError = "TEST_PHI works incorrectly";

// **** Служебные сообщения
final String checkedSuffix = " has been successfully checked.";
/**
 * Suffix texts meant to be appended to a name. For example, "Digest" plus this suffix gives
 * "Digest is being checked...".
 */
final String checkingSuffix = " is being checked...";
final String selfTesterRunning = "SelfTester run.";
final String selfTesterCtor = "SelfTester ctor.";
final String selfTesterCtorOk = "SelfTester ctor OK.";
final String corruptedPrefix = "Corrupted: ";


/** Не удаётся инициализировать тестер */
final String testerInitError = "tester initialization is incorrect";
/** Список архивов содержит повторы */
final String jarListRepeats = "Jar list contains repeats";

/**
 * Texts for rejected test names and for classes that cannot be loaded, instantiated or accessed
 * for testing.
 */
final static String illegalTestNameToRemove = 
                "Illegal test name to remove from SelfTester";
final static String illegalClassName = 
                "Illegal class name to test";
final static String classNoObjects =
               "The specified class cannot produce any objects";
final static String illegalClassAccess =
               "Illegal access to the class to be tested";

}
