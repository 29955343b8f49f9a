// A small stand-in for the maker's library com.torronix.obfuscation, which is not available. It holds only the
// members the artifact cache CLI calls.
package com.torronix.obfuscation.jackson;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * A Jackson module that adds nothing to the mapper. The names bound to JSON are kept as written in this build, so
 * there is nothing for it to verify.
 */
public class ObfuscationSafetyVerificationModule extends SimpleModule {

    public ObfuscationSafetyVerificationModule() {
        super(ObfuscationSafetyVerificationModule.class.getSimpleName());
    }
}
