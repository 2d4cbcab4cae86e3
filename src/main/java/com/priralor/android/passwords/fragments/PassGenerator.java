package com.priralor.android.passwords.fragments;

/**
 * Host of PassGeneratorFragment: receives the generated password, or null when the generator
 * opens.
 */
public interface PassGenerator {
    void setPassword(String password);
}
