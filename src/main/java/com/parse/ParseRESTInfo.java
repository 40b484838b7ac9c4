/*
 * Gives callers a public static way to read ParseRESTCommand.server.
 */
package com.parse;

import java.net.URL;

/**
 * Обернутое значение ParseRESTCommand.server.
 */
public class ParseRESTInfo {
    public static URL getServerUrl()
    {
        return ParseRESTCommand.server;
    }
}
