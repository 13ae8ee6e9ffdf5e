/*
 * Holds a single public compile-time int constant that callers read directly.
 */
package com.adobe.revel.importer.util;

public class BuildNumber {
    public static final int number = 824381;
}
