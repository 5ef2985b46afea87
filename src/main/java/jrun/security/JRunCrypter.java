package jrun.security;

public interface JRunCrypter {
    String decrypt(String encrypted);
}
