/*
 * Body ciphers a request can choose; AES is the only one.
 */
package com.minofen.openapi.client.common.enmus;

public enum CryptoTypeEnum {

    AES

}
