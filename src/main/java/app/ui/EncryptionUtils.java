/*
 * Hashes the concatenation of a list of strings by repeated MD5. Each round hashes the lowercase
 * hex text of the previous digest. The method logs and returns null if anything throws, a null
 * list included.
 */
package app.ui;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Class for generating md5 hashes
 *
 */
public class EncryptionUtils {

    public static String computeSignature(ArrayList<String> toRemoveList) {
        try {
            StringBuilder toRemove = new StringBuilder();
            for(String tRm : toRemoveList)
                toRemove.append(tRm);
            String input = toRemove.toString();
            MessageDigest md = MessageDigest.getInstance("MD5");
            int count = 0;
            // The number of rounds is half the input length, rounded down. For example, 5
            // characters give 2 rounds, while 0 or 1 character gives no rounds and the input comes
            // back unchanged.
            int cycles = input.length() / 2;
            byte[] inputBytes = input.getBytes("UTF-8");
            byte[] digestBytes = inputBytes;
            while(count < cycles){
                digestBytes = md.digest(inputBytes);
                StringBuffer hexString = new StringBuffer();
                for (int i = 0, length = digestBytes.length; i < length; i++)
                    hexString.append(String.format("%02x", 0xFF & digestBytes[i]));
                inputBytes = hexString.toString().getBytes("UTF-8");
                ++count;
            }
            return new String(inputBytes);
        } catch (Exception e) {
            AppLogger.warnWithThrowable("CoreEncryptionHelper", "Error in sign", e);
            return null;
        }
    }
}
