/*
 * Provides RSA key handling and chunked RSA encryption of strings. Keys come from
 * generateRsaKeyPair, or are rebuilt from decimal modulus and exponent strings or from
 * Base64-encoded X.509 and PKCS#8 bytes. encryptRsa splits the plaintext with splitBytes into
 * pieces that fit PKCS#1 v1.5 padding, encrypts each piece and joins the results as uppercase hex
 * through bytesToHex. decryptRsa turns the hex back into bytes with hexToBytes, splits them into
 * modulus-sized blocks and concatenates the decrypted pieces. The two are inverses only when the
 * matching key pair and the same default charset are used on both sides.
 */
package com.draviza.sdk.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;

public class RsaCrypto {

    /**
     * Generates a 1024-bit pair and returns it in a map under the keys "public" and "private", so
     * callers must cast the values back to RSAPublicKey and RSAPrivateKey.
     */
    public static HashMap<String, Object> generateRsaKeyPair() throws NoSuchAlgorithmException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        KeyPairGenerator keyPairGen;
        keyPairGen = KeyPairGenerator.getInstance("RSA");
        keyPairGen.initialize(1024);
        KeyPair keyPair = keyPairGen.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        map.put("public", publicKey);
        map.put("private", privateKey);
        return map;
    }

    /**
     * BigInteger parses modulus and exponent as decimal strings. A malformed number or an invalid
     * key spec is logged and null is returned.
     */
    public static RSAPublicKey rsaPublicKeyFromParts(String modulus, String exponent) {
        RSAPublicKey publicKey = null;
        try {
            BigInteger mod = new BigInteger(modulus);
            BigInteger exp = new BigInteger(exponent);
            RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(mod, exp);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) keyFactory.generatePublic(publicKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * Expects Base64 of an X.509 SubjectPublicKeyInfo encoding and returns null if decoding or key
     * parsing fails.
     */
    public static RSAPublicKey publicKeyFromEncoded(String encoded) {
        RSAPublicKey publicKey = null;
        try {
            byte[] data = Base64Util.decode(encoded);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = (RSAPublicKey) keyFactory.generatePublic(spec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return publicKey;
    }

    /**
     * Builds the private key from the decimal modulus and private exponent only, without CRT
     * parameters, and returns null on any failure.
     */
    public static RSAPrivateKey rsaPrivateKeyFromParts(String modulus, String exponent) {
        RSAPrivateKey privateKey = null;
        try {
            BigInteger mod = new BigInteger(modulus);
            BigInteger exp = new BigInteger(exponent);
            RSAPrivateKeySpec privateKeySpec = new RSAPrivateKeySpec(mod, exp);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = (RSAPrivateKey) keyFactory.generatePrivate(privateKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return privateKey;
    }

    /**
     * Expects Base64 of a PKCS#8 encoding and returns null if decoding or key parsing fails.
     */
    public static RSAPrivateKey privateKeyFromEncoded(String encoded) {
        RSAPrivateKey privateKey = null;
        try {
            byte[] data = Base64Util.decode(encoded);

            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(data);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            privateKey = (RSAPrivateKey) keyFactory.generatePrivate(spec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return privateKey;
    }

    /**
     * 公钥加密
     * @param source 参数
     * @param publicKey 公钥
     * @return 加密结果
     * @throws Exception ...
     */
    public static String encryptRsa(String source, RSAPublicKey publicKey) throws
            Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 padding needs 11 bytes per block, so each chunk holds at most the modulus
        // byte length minus 11. With a 1024-bit key that is 128 - 11 = 117 bytes, so a 300-byte
        // plaintext splits into 117, 117 and 66 bytes. Each chunk encrypts to 128 bytes, giving
        // 384 bytes, or 768 hex characters. An empty string yields no blocks and an empty result.
        int maxBlock = publicKey.getModulus().bitLength() / 8 - 11;

        byte[][] blocks = splitBytes(source.getBytes(), maxBlock);
        String result = "";
        for (byte[] b : blocks) {
            System.out.println("result= " + cipher.doFinal(b));
            result += bytesToHex(cipher.doFinal(b));
        }
        return result;
    }

    /**
     * 私钥解密
     * @param content 密文
     * @param privateKey 私钥
     * @return 解密数据
     * @throws Exception ...
     */
    public static String decryptRsa(String content, RSAPrivateKey privateKey) throws
            Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        // Each ciphertext block is exactly the modulus size, 128 bytes for a 1024-bit key. The hex
        // input must therefore decode to a multiple of that length for every block to decrypt.
        int maxBlock = privateKey.getModulus().bitLength() / 8;
        System.out.println("keyLength=" + maxBlock);
        byte[] data = hexToBytes(content.getBytes(), content.getBytes().length);
        System.err.println(data.length);
        byte blocks[][] = splitBytes(data, maxBlock);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (byte[] b : blocks) {
            result.write(cipher.doFinal(b));
        }
        // Decoded with the platform default charset, matching source.getBytes() in encryptRsa.
        return new String(result.toByteArray());

    }

    //把要处理的字符串变成16进制表示的字节数组
    public static byte[] hexToBytes(byte[] src, int len) {
        // Each pair of hex characters becomes one byte, high nibble first: "1F" gives (1 << 4) +
        // 15 = 31. The input is expected to have an even length.
        byte[] data = new byte[len / 2];
        for (int i = 0, n = 0; i < (len + 1) / 2; i++) {
            data[i] = hexDigitValue(src[n++]);

            data[i] = (byte) ((data[i] << 4) + (n < len ? hexDigitValue(src[n++]) : 0));
        }
        return data;
    }

    /**
     * Maps the characters 0-9, A-F and a-f to the values 0 to 15.
     */
    public static byte hexDigitValue(byte digit) {
        if (digit >= '0' && digit <= '9')
            return (byte) (digit - '0');
        if (digit >= 'A' && digit <= 'F')
            return (byte) (digit - 'A' + 10);
        if (digit >= 'a' && digit <= 'f')
            return (byte) (digit - 'a' + 10);
        return (byte) (digit - '0');
    }

    /**
     * 字节数组转成16进制表示的字符串
     * @param bytes 字节数组
     * @return 16进制的字符串
     */
    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes two uppercase hex digits. Masking with 0xF0 and 0x0F handles negative
        // bytes, so (byte) 0xAB yields "AB".
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            char c = (char) (((bytes[i] & 0xF0) >> 4) & 0x0F);
            chars[i * 2] = (char) (c > 9 ? c + 'A' - 10 : c + '0');
            c = (char) (bytes[i] & 0x0F);
            chars[i * 2 + 1] = (char) (c > 9 ? c + 'A' - 10 : c + '0');
        }
        return new String(chars);
    }

    public static String[] splitString(String source, int len) {
        // Cuts source into pieces of len characters, with a shorter final piece for any remainder:
        // a length of 10 with len 4 gives pieces of 4, 4 and 2. len must be positive because it is
        // used as a divisor.
        int number = source.length() / len;
        int rem = source.length() % len;
        int mod;
        if (rem != 0) {
            mod = 1;
        } else {
            mod = 0;
        }
        String[] strings = new String[number + mod];
        for (int i = 0; i < number + mod; i++) {
            if (i == number + mod - 1 && rem != 0) {
                strings[i] = source.substring(i * len, i * len + rem);
            } else {
                strings[i] = source.substring(i * len, i * len + len);
            }
        }

        return strings;
    }

    public static byte[][] splitBytes(byte[] source, int len) {
        // Byte-array form of splitString, used by both encryptRsa and decryptRsa. Each piece is a
        // fresh copy, and an empty source gives an empty array of pieces.
        int number = source.length / len;
        int rem = source.length % len;
        int mod;
        if (rem != 0) {
            mod = 1;
        } else {
            mod = 0;
        }
        byte[][] bytes = new byte[number + mod][];
        for (int i = 0; i < number + mod; i++) {
            byte[] bytesTmp = new byte[i == number + mod - 1 && rem != 0 ? rem : len];
            if (i == number + mod - 1 && rem != 0) {
                System.arraycopy(source, i * len, bytesTmp, 0, rem);
            } else {
                System.arraycopy(source, i * len, bytesTmp, 0, len);
            }

            bytes[i] = bytesTmp;
        }
        return bytes;
    }

    public static void main(String args[]) {
    }
}
