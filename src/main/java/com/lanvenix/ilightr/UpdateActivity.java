/*
 * Declares UpdateActivity, an empty class with no fields or methods.
 */
package com.lanvenix.ilightr;

public class UpdateActivity 
{
}
