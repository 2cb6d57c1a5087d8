package app.ui;

/**
 * Step of the string hiding that SkuDetails calls. It decodes nothing here: the characters come
 * back as they were given.
 */
public final class CharCipher {

    private CharCipher() {
    }

    public static char[] transform(long key, char[] chars) {
        return chars;
    }
}
