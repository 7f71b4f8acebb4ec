package net.obtalor.callblock.services;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Utility class to base64 and decipher a string.
 */
public class DesStringDecryptor {

  private final String key;

  private DesStringDecryptor(String password) {
    key = deriveKey(password);
  }

  public static DesStringDecryptor create(final String password) {
    return new DesStringDecryptor(password);
  }

  private SecretKey buildSecretKey() throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
    if (this.key == null || this.key.trim().length() == 0)
      throw new RuntimeException("QCipher ERROR - missing key!");

    DESKeySpec keySpec = new DESKeySpec(this.key.getBytes());

    // Create a new SecretKeyFactory object
    // that can create DES Key objects from key specs

    SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
    // Use the SecretKeyFactory object to
    // Generate a secret key from the key specification
    return skf.generateSecret(keySpec);
  }

  /** Reverses the lowercased input and appends, for each character, its offset from 'a' plus 7. */
  private String deriveKey(final String password) {
    StringBuilder buf = new StringBuilder();

    int factor = 7;

    String data = reverseString(password.toLowerCase());
    for (int i = 0; i < data.length(); i++) {
      buf.append(((data.charAt(i) - 97) + factor)); //substract with the start key character
    }

    return buf.toString();
  }

  private String reverseString(final String source) {
    String data = source;
    if (data != null && data.trim().length() != 0) {
      StringBuilder buf = new StringBuilder();
      final int dataLength = data.length();
      //reverse the answer so the last letter goes first and the first letter is the last one
      for (int i = dataLength - 1; i >= 0; i--) {
        //add each letter one at a time
        buf.append(data.charAt(i));
      }
      data = buf.toString();
    }

    return data;
  }

  public final String decrypt(final String source) {
    if (source == null || source.trim().length() == 0)
      //if there is no input return same
      return source;

    String input = source;

    //Create a cipher using DES encryption algorithm
    try {
      Cipher cipher = Cipher.getInstance("DES");
      cipher.init(Cipher.DECRYPT_MODE, buildSecretKey());

      byte[] encrypted = Base64.decode(source.getBytes(), Base64.DEFAULT);
      byte[] decrypted = cipher.doFinal(encrypted);// first do the decrypting

      input = new String(decrypted, "UTF-8"); //then decode the bytes as UTF-8
    } catch (Exception e) {
      //on any error during basic decryption just show the same input
      return input;
    }

    return input;
  }
}
