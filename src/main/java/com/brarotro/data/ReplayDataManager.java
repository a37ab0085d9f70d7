/*
 * Declares an empty class with no fields or methods.
 */
package com.brarotro.data;

public class ReplayDataManager {
}
