/*
 * The decryption of the public key that buildUsedOptions.xml carries. Decoding that hidden key is
 * the only work it could do, and this project writes no decoder for it: decrypt gives back no key,
 * so the launch's key check stays in force (see the README).
 */
package com.obtefen.unitybuildoptionsreader;

public class Security {
    public String decrypt(String base64EncryptedText) {
        return null;
    }
}
