/*
 * Sign types a request can name: SHA256_WITH_RSA or SHA256.
 */
package com.minofen.openapi.client.common.enmus;

public enum SignTypeEnum {

    SHA256_WITH_RSA,

    SHA256

}
