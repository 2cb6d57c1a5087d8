/*
 * Recognizer states sent by ordinal; IGNORE_ME is the fallback for unknown ordinals.
 */
package app.ui;

public enum RecognizerStatus {
    ANALYZING, FINGERPRINTING, RECOGNIZING, IDLE, ERROR, LISTENING, IGNORE_ME;
}
