/*
 * Offers only a private constructor, so no code outside the class can create an instance.
 */
package com.brivitra.patientengagement.core.webservice;

import java.util.HashMap;

public class TokenProvider {
    private TokenProvider() {
        new HashMap<String,String>();
    }
}
