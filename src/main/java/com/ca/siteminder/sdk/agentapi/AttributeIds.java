/*
 * Integer attribute identifiers and four mode values numbered 0 to 3. ATTR_RESPONSE_TEXT (164) is
 * the identifier SmRegHost matches to find the text part of a tunnel service response.
 */
package com.ca.siteminder.sdk.agentapi;

/**
 * Attribute identifiers and mode values.
 */
public interface AttributeIds {

    int ATTR_ID_213 = 213;
    int ATTR_ID_214 = 214;
    int ATTR_ID_215 = 215;
    int ATTR_ID_216 = 216;
    int ATTR_ID_218 = 218;

    int ATTR_ID_151 = 151;
    int ATTR_ID_152 = 152;
    int ATTR_ID_156 = 156;
    int ATTR_ID_158 = 158;
    int ATTR_RESPONSE_TEXT = 164;

    int ATTR_ID_154 = 154;
    int ATTR_ID_155 = 155;
    int ATTR_ID_200 = 200;
    int ATTR_ID_205 = 205;
    int ATTR_ID_208 = 208;
    int ATTR_ID_209 = 209;
    int ATTR_ID_210 = 210;
    int ATTR_ID_225 = 225;
    int ATTR_ID_226 = 226;
    int ATTR_ID_227 = 227;
    int ATTR_ID_228 = 228;

    /**
     * The four mode values are distinct, so each value names exactly one mode.
     */
    int MODE_NONE = 0;
    int MODE_COMPAT = 1;
    int MODE_MIGRATE = 2;
    int MODE_ONLY = 3;
}
