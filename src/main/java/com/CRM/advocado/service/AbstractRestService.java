/*
 * Declares an empty class with no fields, methods or constructors of its own.
 */
package com.CRM.advocado.service;

public class AbstractRestService {
}
